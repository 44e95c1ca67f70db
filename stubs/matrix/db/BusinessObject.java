/*
 * Stand-in for the PLM host's business object: it clones in the MqlUtil stand-in's store.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.matrixone.apps.domain.util.MqlUtil;

import matrix.util.MatrixException;

public class BusinessObject {

	private final String id;

	public BusinessObject(String id) {
		this.id = id;
	}

	public String getPhysicalId(Context context) throws MatrixException {
		return MqlUtil.fields(id).get("physicalid");
	}

	/** Copies each input under its new name and revision, and connects the composer to the copy; one entry a clone. */
	public static List<String> cloneUnderComposer(Context context, BatchCloneReviseInputs batch) throws MatrixException {
		String composer = MqlUtil.fields(batch.targetComposer).get("id");
		List<String> clones = new ArrayList<>();
		for (CloneReviseInput input : batch.inputs) {
			String type = MqlUtil.fields(input.id).get("type");
			String name = input.cloneParameters.newName;
			String revision = input.cloneParameters.newRev;
			MqlUtil.mqlCommand(context, "copy bus $1 to $2 $3", Arrays.asList(input.id, name, revision));
			MqlUtil.mqlCommand(context, "connect bus $1 relationship $2 to $3 $4 $5",
					Arrays.asList(composer, input.relationshipName, type, name, revision));
			clones.add(name);
		}
		return clones;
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
