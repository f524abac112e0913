// Stand-in for Firebase App Indexing's action builders: newView makes the view action of a page.
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Action

object Actions {
    @JvmStatic
    fun newView(name: String?, url: String?): Action = Action("view", name, url)
}
