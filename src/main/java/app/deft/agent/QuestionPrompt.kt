package app.deft.agent

/** The interactive question card's state: a header, the prompt, and the answer options. */
data class QuestionPrompt(val header: String, val prompt: String, val options: List<String>)
