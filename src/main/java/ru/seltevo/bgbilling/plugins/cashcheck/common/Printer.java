/*
 * Describes one receipt printer: its connection address and port, visibility, autoclose settings,
 * password, check template, configuration map and the fiscalizator type that serves it. It extends
 * IdTitle, so id and title come from the parent and are copied along with the printer's own fields
 * by switchPrinter, which clone also reuses. fiscalize passes the chosen FiscalizatorType and the
 * printer itself to Fiscalizator.getFiscalizatorImpl, so the implementation reads the whole
 * configuration from this object.
 */
package ru.seltevo.bgbilling.plugins.cashcheck.common;

import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.plugins.cashcheck.server.fisc.Fiscalizator;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.IdTitle;

/**
 * Принтер чеков
 */
@XmlSeeAlso( { IdTitle.class } )
public class Printer
	extends IdTitle
	implements Cloneable
{

	// адрес принтера/сервера печати
	private String address;
	// порт принтера/сервера печати
	private int port;
	// флаг скрытого принтера
	private boolean hidden;
	private boolean autoclose;
	private int autoclosePass;
	// Left null until setFiscalizatorType is called; fiscalize passes it on unchanged, whatever it
	// holds.
	private FiscalizatorType fiscalizatorType;

	// Фискализатор
	public enum FiscalizatorType
	{
		// Серверная часть
		cashcheckserver,
		// Пустышка
		empty,
		// Атол онлайн v4
		atolonlinev4,
		/**
		 * A plain enum constant like the others, chosen through setFiscalizatorType and handed to
		 * the fiscalizator factory.
		 */
		dyncode,
		fermaofdru
	};

	// Конфигурация принтера
	private ParameterMap config;

	// Шаблон для формирования чека
	private String checkbuilder;

	// Пароль
	private int pass;

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden( boolean hidden )
	{
		this.hidden = hidden;
	}

	public boolean isAutoclose() {
		return autoclose;
	}

	public void setAutoclose(boolean autoclose) {
		this.autoclose = autoclose;
	}

	public int getAutoclosePass() {
		return autoclosePass;
	}

	public void setAutoclosePass(int autoclosePass) {
		this.autoclosePass = autoclosePass;
	}

	// Overwrites every field of this printer, including id and title from IdTitle, with those of
	// the given one; config is assigned by reference, so both printers then share one ParameterMap
	// and a change made through either is seen by the other.
	public void switchPrinter(Printer printer){
		this.id = printer.id;
		this.title = printer.title;
		this.address = printer.address;
		this.port = printer.port;
		this.hidden = printer.hidden;
		this.autoclose = printer.autoclose;
		this.autoclosePass = printer.autoclosePass;
		this.fiscalizatorType = printer.fiscalizatorType;
		this.config = printer.config;
		this.checkbuilder = printer.checkbuilder;
		this.pass = printer.pass;
	}

	// Fills a new Printer through switchPrinter, so the copy has equal scalar fields but shares
	// the config object with the original.
	@Override
	public Printer clone()
	{
		Printer printer = new Printer();
		printer.switchPrinter(this);
		return printer;
	}

	public Fiscalizator fiscalize()
		throws BGException
	{
		return Fiscalizator.getFiscalizatorImpl( fiscalizatorType, this );
	}

	public void setFiscalizatorType(FiscalizatorType fiscalizatorType) {
		this.fiscalizatorType = fiscalizatorType;
	}

	public FiscalizatorType getFiscalizatorType() {
		return fiscalizatorType;
	}

	public ParameterMap getConfig() {
		return config;
	}

	public void setConfig(ParameterMap config) {
		this.config = config;
	}

	public String getCheckbuilder() {
		return checkbuilder;
	}

	public void setCheckbuilder(String checkbuilder) {
		this.checkbuilder = checkbuilder;
	}

	public int getPass() {
		return pass;
	}

	public void setPass(int pass) {
		this.pass = pass;
	}
}
