package ru.seltevo.common.model;

/**
 * Объект со своим заголовком для отображения в интерфейсе.
 */
public interface GuiTitlable
{
	public String getGuiTitle();
}
