package app.deft.agent

/** How a tool call is handled: READ runs at once, WRITE may wait for Apply, QUESTION asks the user. */
enum class ToolKind { READ, WRITE, QUESTION }
