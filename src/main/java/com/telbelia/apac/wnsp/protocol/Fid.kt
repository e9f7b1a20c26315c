package com.telbelia.apac.wnsp.protocol

class Fid @JvmOverloads constructor(val name: Char,
          var data: String? = null,
          var parent: Fid? = null
) {
    /**
     * Insertion order is kept so toXml writes subfids in the order added; a duplicate name
     * replaces the earlier entry.
     */
    val subfids = LinkedHashMap<Char, Fid>()

    fun isComposed() = !subfids.isEmpty()
    fun addSubFid(fid: Fid) {
        fid.parent = this
        subfids[fid.name] = fid
    }

    fun addSubFid(name: Char, data: String) {
        val fid = Fid(name, data, this)
        subfids[name] = fid
    }

    override fun toString(): String {
        return """Fid{
                name='$name' 
                data='$data'
                isComposed=${isComposed()}
                subfids=$subfids 
            """
    }

    public fun toXml(): String {
        // A name of '"' is wrapped in single quotes to keep the attribute well-formed; null data
        // is written as empty, and &, " and < in the data as entities.
        var res = "<FID Name=${if (name == '"') "'\"'" else "\"$name\""} Data=\"${(data ?: "").replace("&", "&amp;")
            .replace("\"", "&quot;").replace("<", "&lt;")}\" "

        if (!isComposed()) {
            return "$res/>"
        }

        res += ">"
        subfids.forEach({
            res += "\n\t${it.value.toXml()}"
        })
        res += "\n</FID>"

        return res
    }
}
