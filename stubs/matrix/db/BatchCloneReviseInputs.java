/*
 * Stand-in for the PLM host's batch of clone inputs: it only carries values.
 */
package matrix.db;

public class BatchCloneReviseInputs {

	BusinessObject.CloneReviseInput[] inputs;
	String targetComposer;

	public BatchCloneReviseInputs setInputs(BusinessObject.CloneReviseInput[] inputs) {
		this.inputs = inputs;
		return this;
	}

	public BatchCloneReviseInputs setRelInputs(BusinessObject.CloneReviseRelInput[] relInputs) {
		return this;
	}

	public BatchCloneReviseInputs setTargetComposer(String targetComposer) {
		this.targetComposer = targetComposer;
		return this;
	}

	public BatchCloneReviseInputs setRelMode(BusinessObject.CloneReviseRelMode relMode) {
		return this;
	}
}
