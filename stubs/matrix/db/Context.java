/*
 * Stand-in for the PLM host's session context. The host runs in-process, so the host name is unused;
 * connect() checks the name and password against stubs/persons.properties.
 */
package matrix.db;

import com.matrixone.apps.domain.util.PersonUtil;

import matrix.util.MatrixException;

public class Context {

	private String user;
	private String password;
	private String role;
	private boolean connected;

	public Context(String host) {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void connect() throws MatrixException {
		String[] person = PersonUtil.person(user);
		if (person == null || !person[0].equals(password)) {
			throw new MatrixException("Wrong name or password for " + user);
		}
		connected = true;
	}

	public boolean isInitialized() {
		return connected;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void resetRole(String role) throws MatrixException {
		this.role = role;
	}

	public void shutdown() throws MatrixException {
		connected = false;
	}
}
