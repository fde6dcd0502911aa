package app.deft.agent

/** One line of the agent scrollback. */
data class AgentLine(
  val id: String,
  val role: String,
  val text: String,
  /** Attachments shown on this line. */
  val attachments: List<AgentAttachment> = emptyList(),
)
