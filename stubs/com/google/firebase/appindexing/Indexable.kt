// Stand-in for Firebase App Indexing's Indexable: the page name and URL that an update reports.
package com.google.firebase.appindexing

class Indexable private constructor(val name: String, val url: String) {
    override fun toString() = "$name $url"

    class Builder {
        private var name = ""
        private var url = ""

        fun setName(name: String): Builder = apply { this.name = name }

        fun setUrl(url: String): Builder = apply { this.url = url }

        fun build(): Indexable = Indexable(name, url)
    }
}
