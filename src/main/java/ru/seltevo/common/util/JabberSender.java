package ru.seltevo.common.util;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * Sends XMPP chat messages through Smack. connect() must succeed before send().
 */
public class JabberSender {

	private String server = null;
	private String user = null;
	private String password = null;
	private String resource = null;

	private XMPPConnection connection = null;

	/**
	 * Создает объект для отправки XMPP-сообщений
	 * @param jid ИмяЮзера@домен или ИмяЮзера@домен/ресурс
	 * @param password Пароль к учетной записи XMPP
	 */
	public JabberSender(String jid, String password) {
		this(jid, password, null);
	}

	public JabberSender(String jid, String password, String server) {

		this.password = password;

		// Наличие ресурса (JID=user@server/resource)
		int i = jid.indexOf("/");
		// The resource is cut off first, so for "user@host/res" the "@" is then searched only in
		// "user@host".
		if (i != -1) {   resource = jid.substring(i + 1);   jid = jid.substring(0, i);	}
		// Домен и имя пользователя
		i = jid.indexOf("@");
		// Without "@", user and server stay null unless a server is passed.
		if (i != -1) {
			this.server = jid.substring(i + 1);
			this.user = jid.substring(0, i);
		}
		// Если есть переопределенный сервер (например а gmail он разный),
		// то используем его
		if (server != null) {
			// An explicit server replaces the domain taken from the JID.
			this.server = server;
		}
		}

	/**
	 * Подключение к серверу
	 * @throws Exception
	 */
	public void connect() throws Exception {

		try {
			connection = new XMPPConnection(server);

			connection.connect();
			connection.login(user, password, resource);
		}
		catch (XMPPException e) {
			// Если произошла ошибка - моментально отключаемся
			this.disconnect();
			// The connection is dropped before rethrowing, so a failed connect leaves connection
			// null.
			throw new Exception("Ошибка логина: " + e.getMessage());
		}
	}

	/**
	 * Отключение от сервера
	 */
	public void disconnect() {
		if (connection!=null) {
			connection.disconnect();
		}
		connection = null;
	}

	/**
	 * Отсылка сообщения
	 * @param sendTo
	 * @param subject
	 * @param msgBody
	 * @throws Exception

	 */
	public void send(String sendTo, String subject, String msgBody)
		throws Exception {

		// Fails until connect() has succeeded.
		if (connection == null) {
			throw new Exception("Нет коннекта");
		}
		Message msg = new Message();

		msg.setSubject(subject);
		msg.setBody(msgBody);
		msg.setTo(sendTo);
		msg.setType(Message.Type.chat);
		  connection.sendPacket(msg);
		}

}
