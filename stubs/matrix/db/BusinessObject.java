/*
 * Stand-in for the PLM host's business object.
 */
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;

public class BusinessObject {

	private final String id;

	public BusinessObject(String id) {
		this.id = id;
	}

	public String getPhysicalId(Context context) throws MatrixException {
		throw new MatrixException("No command store");
	}

	public static List<String> cloneUnderComposer(Context context, BatchCloneReviseInputs batch) throws MatrixException {
		throw new MatrixException("No command store");
	}

	public static class CloneReviseInput {
		final String id;
		final CloneParameters cloneParameters;
		final String relationshipName;

		public CloneReviseInput(String id, CloneParameters cloneParameters, ComposeeProperty composeeProperty, String relationshipName) {
			this.id = id;
			this.cloneParameters = cloneParameters;
			this.relationshipName = relationshipName;
		}
	}

	public static class CloneReviseRelInput {
	}

	public enum CloneReviseRelMode {
		DEFAULT
	}
}
