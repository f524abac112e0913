// Stand-in for Firebase App Indexing's Action: a view of one page, by its name and URL.
package com.google.firebase.appindexing

class Action(val type: String, val name: String?, val url: String?) {
    override fun toString() = "$type $name $url"
}
