/*
 * One request row as HistoryAdapter shows it, named like the keys of each entry in the reply list.
 */
package history

data class HistoryItem(val id: Int, val name: String, val type: String, val status: Int, val createdAt: String)
