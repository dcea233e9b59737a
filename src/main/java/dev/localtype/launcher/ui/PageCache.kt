/*
 * Lays out launcher pages and keeps the four most recently used results, keyed by PageKey. work
 * returns the cached Setting on a hit. On a miss it measures text with a new TextMeasurer, builds
 * paragraphs and a Room from the key, and lets Parting.set fit them. It then measures the placed
 * words and heads and derives a baseline. Only map access holds the object's lock, so the layout
 * itself runs unlocked.
 */
package dev.localtype.launcher.ui

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

import dev.localtype.launcher.core.Parting
import dev.localtype.launcher.core.Tile

internal object PageCache {
    // 按访问顺序排列，最多保留四页
    private val pages = object : LinkedHashMap<PageKey, Setting>(8, 0.75f, true) {
        // Runs after each insert; with access order on, a size over 4 drops the least recently
        // read or written page.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PageKey, Setting>): Boolean {
            return size > 4
        }
    }

    @Synchronized
    fun peek(key: PageKey): Setting? = pages[key]

    // 测量文字并排版页面，结果放入缓存
    fun work(
        key: PageKey,
        tiles: List<List<Tile>>,
        resolver: FontFamily.Resolver,
        density: Density,
        direction: LayoutDirection
    ): Setting {
        // A hit returns at once, and the read refreshes its position.
        peek(key)?.let { return it }
        
        val measurer = TextMeasurer(resolver, density, direction, 0)
        val cache = HashMap<Pair<String, Double>, TextLayoutResult>()
        
        // Memoizes by text and size; one line without wrapping gives the natural width.
        fun layout(text: String, size: Double): TextLayoutResult {
            val layoutKey = text to size
            return cache.getOrPut(layoutKey) {
                measurer.measure(text, key.style.copy(fontSize = size.toFloat().sp), softWrap = false, maxLines = 1)
            }
        }
        
        // Label counts apps, e.g. 1 gives "1 app" and 3 gives "3 apps".
        val kinds = key.kinds.map { (name, apps) ->
            Parting.Paragraph(
                name,
                apps.map { it.second },
                "${apps.size} " + if (apps.size == 1) "app" else "apps"
            )
        }
        
        val base = key.ceiling.toDouble()
        // Line height per unit of font size: "Hg" 24 tall at size 20 gives 1.2, times 1.08 is
        // 1.296.
        val pitch = layout("Hg", base).size.height / base * 1.08
        val room = Parting.Room(
            width = key.width.toDouble(), 
            height = key.height.toDouble(), 
            ceiling = base, 
            floor = key.floor.toDouble(), 
            leading = pitch, 
            target = key.target.toDouble(), 
            head = key.head.toDouble(), 
            headFloor = key.headFloor.toDouble(), 
            gutter = key.gutter.toDouble()
        )
        val set = Parting.set(kinds, object : Parting.Measure {
            override fun width(text: String, size: Double) = layout(text, size).size.width.toDouble()
        }, room)
        
        // A word whose name is -1 is measured at the head size, others at body size.
        val headsets = set.words.map { word ->
            layout(Parting.text(kinds[word.paragraph], word), if (word.name == -1) set.headSize else set.size)
        }
        val heads = set.heads.map { title -> layout(title.text, set.headSize) }
        
        val measure = layout("Hg", set.size)
        // Centers the "Hg" box in the pitch: pitch 30, height 24, first baseline 19 gives 3 + 19 =
        // 22.
        val baseline = (set.pitch.toFloat() - measure.size.height) / 2 + measure.firstBaseline
        
        return Setting(key, kinds, set, headsets, heads, baseline, tiles).also { 
            synchronized(this) { pages[key] = it } 
        }
    }

}
