/*
 * Unit tests for the device-list layer. A list text is parsed into a header, sectioned entries and
 * commented-out optional entries. The parsed list is then matched to a TV's identity, filtered
 * into removal candidates with groups, labels and preselection, and checked against protection
 * rules. Most tests share one parsed sample through list(), so editing the raw text changes
 * expected values in several tests at once.
 */
package dev.solmedor.core

import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.Group
import dev.solmedor.core.lists.Grouping
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.lists.ListEntry
import dev.solmedor.core.lists.ListParser
import dev.solmedor.core.lists.ModelMatcher
import dev.solmedor.core.lists.ParseResult
import dev.solmedor.core.lists.Protected
import dev.solmedor.core.lists.TvInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ListsTest {
    /**
     * Header comment lines before the first blank line give the title, the stock launcher (the
     * assertion shows its trailing period dropped) and the keep package. Later comment lines name
     * sections, and a commented-out package line becomes an optional entry of the current section.
     */
    private val raw = """
        |# Acme X1, Android TV 12
        |# Stock launcher: com.google.android.tvlauncher.
        |# Keep com.acme.remote.agent enabled. It pairs the remote.
        |
        |# Ads & tracking
        |com.acme.ads # Acme ads, see docs
        |# com.acme.metrics # Usage metrics
        |
        |# Voice
        |com.acme.voice
        |com.acme.remote.agent # Remote agent
        |com.google.android.tvlauncher
        |com.netflix.ninja # streaming
        """.trimMargin()

    private fun parse(text: String = raw) = ListParser.parse("acme-x1", text)
    /**
     * The cast is unchecked, so if the sample stops parsing, every test using it fails with a
     * ClassCastException rather than an assertion message.
     */
    private fun list() = (parse() as ParseResult.Ok).list

    @Test fun parserReadsHeaderSectionsOptionalEntriesAndKeepWarnings() {
        val l = list()
        assertEquals("Acme X1, Android TV 12", l.title)
        assertEquals("com.google.android.tvlauncher", l.stockLauncher)
        assertEquals(setOf("com.acme.remote.agent"), l.keep)
        assertEquals(ListEntry("com.acme.ads", "Ads & tracking", "Acme ads, see docs"), l.entries.first())
        assertEquals("Voice", l.entries[1].section)
        // The metrics line is commented out, yet it still gets the section above it and its
        // trailing note, and it shows up only in optional, not in entries.
        assertEquals(listOf(ListEntry("com.acme.metrics", "Ads & tracking", "Usage metrics", optionalVariant = true)), l.optional)
        assertFalse(l.isFireOs)
    }

    @Test fun parserRejectsTheWholeFileWithEveryReason() {
        // Two copies of one package plus a non-package line yield three reasons, so the parser
        // collects every problem instead of stopping at the first.
        val bad = parse("com.acme.a\ncom.acme.a\nnot a package\n") as ParseResult.Rejected
        assertEquals(3, bad.reasons.size)
        assertTrue(parse("") is ParseResult.Rejected)
        // The catalog drops the text that fails to parse and keeps the other one, so one bad file
        // does not hide the rest.
        assertEquals(1, ListCatalog(mapOf("ok" to raw, "bad" to "oops")).lists.size)
    }

    private val info = TvInfo("X1 Pro", "acmex1", "x1_eu", "Acme", "Acme", 31, "12", "S1")

    @Test fun matcherScoresCodenameExactAndBrandAsSimilar() {
        // Only the id changes: the copy's id ends in the TV's acmex1 value, which the matcher
        // marks exact and ranks first. The plain list is matched by brand alone, is not exact and
        // scores 60.
        val byCodename = list().copy(id = "acme-acmex1")
        val match = ModelMatcher.match(info, listOf(list(), byCodename))
        assertEquals(listOf("acme-acmex1", "acme-x1"), match.map { it.list.id })
        assertTrue(match[0].exact)
        assertFalse(match[1].exact)
        assertEquals(60, match[1].score)
        // Changing both brand and manufacturer leaves no match at all.
        assertTrue(ModelMatcher.match(info.copy(brand = "Other", manufacturer = "Other"), listOf(list())).isEmpty())
    }

    @Test fun candidatesLeaveOutProtectedKeptHomeAndMissingApps() {
        val installed = setOf("com.acme.ads", "com.acme.metrics", "com.acme.voice", "com.acme.remote.agent",
            "com.google.android.tvlauncher", "com.netflix.ninja")
        // Of the six installed packages, voice is left out as live-protected, the remote agent
        // because the header keeps it, and the tv launcher as the stock launcher. The optional
        // metrics entry comes after the regular entries even though it appears earlier in the
        // file.
        val c = Grouping.candidates(list(), installed, liveProtected = setOf("com.acme.voice"))
        assertEquals(listOf("com.acme.ads", "com.netflix.ninja", "com.acme.metrics"), c.map { it.pkg })
        assertEquals(listOf(Group.ADS_TRACKING, Group.STREAMING, Group.ADS_TRACKING), c.map { it.group })
        // Only the ads entry starts selected; the streaming entry and the optional entry are
        // offered unticked.
        assertEquals(listOf(true, false, false), c.map { it.selected })
        // The label is the note cut at its comma, since the sample note reads Acme ads, see docs.
        assertEquals("Acme ads", c[0].label)
        assertEquals(emptyList<Any>(), Grouping.candidates(list(), emptySet(), emptySet()))
    }

    @Test fun groupsComeFromPackageSectionOrNote() {
        // An empty section and note still give STREAMING, so a known package is grouped by name
        // first. The later cases fall back to section text, then note text, then PRELOADED.
        assertEquals(Group.STREAMING, Grouping.groupOf(ListEntry("com.disney.disneyplus", "", "")))
        assertEquals(Group.CASTING, Grouping.groupOf(ListEntry("com.a.b", "Casting & screen mirroring", "")))
        assertEquals(Group.UPDATES, Grouping.groupOf(ListEntry("com.a.b", "Misc", "firmware update service")))
        assertEquals(Group.PRELOADED, Grouping.groupOf(ListEntry("com.a.b", "Misc", "rotation helper")))
    }

    @Test fun labelsPreferTheTableThenTheNoteThenPackageWords() {
        // The built-in table beats the note.
        assertEquals("Netflix", AppLabels.label("com.netflix.ninja", "something else"))
        assertEquals("Smart TV ads", AppLabels.label("com.x.y", "smart TV ads, see docs"))
        // This note is an instruction, not a name, and is not used. The label comes from the
        // segments after the second, with the underscore turned into a space and the first letter
        // capitalized.
        assertEquals("Dtv smart remote", AppLabels.label("com.sony.dtv.smart_remote", "re-enable after updates"))
        // With no note, this three-segment package comes back unchanged.
        assertEquals("com.google.android", AppLabels.label("com.google.android"))
        assertEquals("D", AppLabels.initials("Disney+"))
        // Initials are the first letters of the first two words; a name with no letters gives ?.
        assertEquals("TA", AppLabels.initials("Tpv Apps here"))
        assertEquals("?", AppLabels.initials("--"))
        assertEquals("google", AppLabels.iconSlug("com.google.android.katniss.x"))
        // googlex does not match google: the slug is a whole package segment, not a prefix.
        assertEquals(null, AppLabels.iconSlug("com.googlex.a"))
    }

    @Test fun protectionReasonsComeInOrder() {
        // Android's own packages win even when live, and live use outranks the list's keep set.
        // Name rules such as the CEC one come after both, and a package matching nothing gives
        // null.
        assertEquals("needed by Android", Protected.reason("com.android.vending", live = setOf("com.android.vending")))
        assertEquals("in use by your TV right now", Protected.reason("com.a.b", live = setOf("com.a.b"), listKeep = setOf("com.a.b")))
        assertEquals("the list for this TV says to keep it", Protected.reason("com.a.b", listKeep = setOf("com.a.b")))
        assertEquals("needed for TV inputs, remote or keyboard", Protected.reason("com.vendor.HdmiCec"))
        assertEquals(null, Protected.reason("com.a.b"))
    }
}
