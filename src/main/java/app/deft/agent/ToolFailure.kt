package app.deft.agent

/** A custom tool failed; [message] is what the model is told. */
class ToolFailure(message: String) : RuntimeException(message)
