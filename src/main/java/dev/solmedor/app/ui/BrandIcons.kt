package dev.solmedor.app.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser
import org.json.JSONObject

/**
 * Brand icons bundled as `assets/icons.json`: each key maps to an SVG path and a
 * hex colour. The asset is read once and the result is cached.
 */
object BrandIcons {

    data class Icon(val path: Path, val color: Color)

    @Volatile
    private var cache: Map<String, Icon>? = null

    fun get(context: Context): Map<String, Icon> = cache ?: synchronized(this) {
        // A missing file, bad JSON, or a bad path or hex yields an empty map, which is cached too,
        // so a failed load is never retried.
        cache ?: runCatching {
            val json = context.assets.open("icons.json").bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            root.keys().asSequence().associateWith { slug ->
                val obj = root.getJSONObject(slug)
                val path = PathParser().parsePathString(obj.getString("path")).toPath()
                // "hex" holds RGB only; prefix an opaque alpha
                Icon(path, Color(("FF" + obj.getString("hex")).toLong(16)))
            }
        }.getOrDefault(emptyMap()).also { cache = it } // missing/corrupt asset → no icons
    }
}
