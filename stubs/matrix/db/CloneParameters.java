/*
 * Stand-in for the PLM host's clone parameters: it only carries the new name and revision.
 */
package matrix.db;

public class CloneParameters {

	String newName;
	String newRev;

	public static CloneParameters getParams() {
		return new CloneParameters();
	}

	public CloneParameters setNewName(String newName) {
		this.newName = newName;
		return this;
	}

	public CloneParameters setNewRev(String newRev) {
		this.newRev = newRev;
		return this;
	}
}
