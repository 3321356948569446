package dev.solmedor.core.lists

/** The shipped list files, by id. Files the parser rejects are left out of [lists]. */
class ListCatalog(raw: Map<String, String>) {
    val lists: List<DebloatList> = raw.mapNotNull { (id, text) ->
        (ListParser.parse(id, text) as? ParseResult.Ok)?.list
    }
}
