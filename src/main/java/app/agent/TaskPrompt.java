package app.agent;

/**
 * Describes a one-shot model task: its purpose, how its input is
 * introduced and rendered, and its instructions.
 */
public interface TaskPrompt<C> {

	String getPurpose();

	/**
	 * Defaults apply unless a task overrides them; purpose, instructions and rendering must be
	 * supplied.
	 */
	default String getInputLabel() {
		return "task-input";
	}

	default String getInputIntro() {
		return "Read the structured input below and follow your instructions.";
	}

	String getInstructions();

	String render(C input);
}
