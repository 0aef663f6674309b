package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.util.Password;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.ui.IMemento;

/**
 * A source location: a local folder or a base URL, with the user name and password last used to
 * read from it.
 */
public class UrlVO {

	private String url;
	private String userName = "";
	private String password = "";

	public UrlVO(String url) {
		this.url = url;
	}

	public UrlVO(IMemento memento) {
		this.url = memento.getString("url");
		this.userName = Objects.toString(memento.getString("user"), "");
		// Entries saved before the password was written encoded read back as they are.
		String stored = Objects.toString(memento.getString("password"), "");
		this.password = Password.isObfuscated(stored) ? Password.deobfuscate(stored) : stored;
	}

	public void save(IMemento root) {
		IMemento m = root.createChild("source");
		m.putString("url", url);
		m.putString("user", userName);
		// Stored in the OBF: form where it can take it; a non-ASCII password stays as typed.
		String stored = Password.obfuscate(password);
		m.putString("password", Password.isObfuscated(stored) ? stored : password);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * A location without a scheme such as "http://" is a local folder.
	 */
	public boolean isFile() {
		return url == null || url.startsWith("file:") || !url.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*");
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	/**
	 * A location is protected once a user name and password were stored for it.
	 */
	public boolean isProtected() {
		return !userName.isEmpty() && !password.isEmpty();
	}

	public void resetCredentials() {
		userName = "";
		password = "";
	}

	/**
	 * Base64 of "user:password", the value of a basic authorization header.
	 */
	public String encodeCredentials() {
		String auth = String.format("%s:%s", userName, password);
		return new String(Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The URL of a file below this location, e.g. "http://host/src" and "com/acme/Foo.java" give
	 * "http://host/src/com/acme/Foo.java".
	 */
	public String forPath(String path) {
		String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		return path.startsWith("/") ? base + path : base + "/" + path;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UrlVO)) {
			return false;
		}
		UrlVO other = (UrlVO) o;
		return Objects.equals(url, other.url) && userName.equals(other.userName) && password.equals(other.password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, userName, password);
	}

	@Override
	public String toString() {
		return url;
	}
}
