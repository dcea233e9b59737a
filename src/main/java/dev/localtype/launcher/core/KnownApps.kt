/*
 * Classifies Android package names into an AppKind using a fixed table of package names written as
 * whitespace-separated text blocks, one block per kind. The blocks are parsed once, on first
 * access, into a flat list of name-to-kind pairs. That list is then split into two lazily built
 * maps: one for exact names and one for prefixes, which are the names ending in a dot. kindOf
 * reads both maps. It tries the exact map first, then tests the package's own dot-terminated
 * prefixes from longest to shortest, and returns null when neither map matches.
 */
package dev.localtype.launcher.core

/**
 * Known package names mapped to a kind.
 *
 * Packages ending in "." are PREFIXES, the rest are exact.
 */
object KnownApps {

    /**
     * Each block is a raw string in which any run of spaces, tabs or line breaks separates names,
     * and a "#" hides the rest of its line. A name with a trailing dot matches every package that
     * starts with it, so "com.supercell." covers any package under that prefix but not the bare
     * "com.supercell". mapOf keeps the kinds in the order written here, and that order decides
     * which kind wins if a name is ever listed under two kinds.
     */
    private val TABLE: Map<AppKind, String> = mapOf(
        AppKind.TALK to """
            com.whatsapp com.whatsapp.w4b org.thoughtcrime.securesms org.telegram.messenger com.facebook.orca
            com.viber.voip com.tencent.mm jp.naver.line.android com.kakao.talk ch.threema.app im.vector.app com.Slack
            com.discord com.microsoft.teams us.zoom.videomeetings com.google.android.apps.tachyon
            com.google.android.apps.googlevoice com.google.android.apps.dynamite com.microsoft.office.outlook
            ch.protonmail.android de.tutao.tutanota com.yahoo.mobile.client.android.mail com.fsck.k9
            net.thunderbird.android
        """,
        AppKind.SOCIAL to """
            com.facebook.katana com.instagram.android
            com.instagram.barcelona  # Threads
            com.twitter.android xyz.blueskyweb.app org.joinmastodon.android com.keylesspalace.tusky
            com.reddit.frontpage
            com.zhiliaoapp.musically  # TikTok
            com.snapchat.android com.linkedin.android com.pinterest com.tumblr com.bereal.ft com.nextdoor
            com.quora.android com.tinder com.bumble.app co.hinge.app
        """,
        AppKind.NEWS to """
            com.google.android.apps.magazines flipboard.app jp.gocro.smartnews.android com.particlenews.newsbreak
            com.microsoft.amp.apps.bingnews com.nytimes.android com.washingtonpost.android com.guardian
            bbc.mobile.news.ww bbc.mobile.news.uk com.cnn.mobile.android.phone com.foxnews.android com.cnbc.client
            mnn.Android  # AP News
            com.thomsonreuters.reuters com.bloomberg.android.plus wsj.reader_sp com.economist.lamarr org.npr.one
            de.tagesschau com.devhd.feedly com.innologica.inoreader com.substack.app com.medium.reader
            com.ideashower.readitlater.pro com.instapaper.android
        """,
        AppKind.WEB to """
            com.chrome. org.mozilla.firefox org.mozilla.fenix org.mozilla.focus com.brave.browser
            com.duckduckgo.mobile.android com.opera.browser com.opera.mini.native com.microsoft.emmx
            com.sec.android.app.sbrowser com.vivaldi.browser org.torproject.torbrowser com.ecosia.android
            com.google.android.googlequicksearchbox org.wikipedia
            # Assistants: asked questions, as a search box is.
            com.openai.chatgpt com.anthropic.claude com.google.android.apps.bard
            com.google.android.apps.googleassistant ai.perplexity.app.android ai.x.grok com.microsoft.copilot
            com.deepseek.chat
        """,
        AppKind.PICTURES to """
            com.google.ar.lens net.sourceforge.opencamera org.fossify.gallery com.amazon.clouddrive.photos
            com.adobe.lrmobile com.adobe.psmobile com.niksoftware.snapseed com.vsco.cam com.picsart.studio
            com.canva.editor
        """,
        AppKind.MEDIA to """
            com.google.android.youtube com.google.android.apps.youtube. com.google.android.videos
            com.google.android.apps.books com.spotify.music com.apple.android.music com.amazon.mp3 com.pandora.android
            com.soundcloud.android deezer.android.app com.aspiro.tidal com.shazam.android com.sirius tunein.player
            au.com.shiftyjelly.pocketcasts de.danoeh.antennapod com.audible.application com.amazon.kindle
            com.overdrive.mobile.android.libby com.netflix.mediaclient com.disney.disneyplus com.wbd.stream
            com.hulu.plus com.amazon.avod.thirdpartyclient com.peacocktv.peacockandroid com.cbs.app
            com.crunchyroll.crunchyroid tv.pluto.android com.tubitv bbc.iplayer.android tv.twitch.android.app
            com.plexapp.android org.jellyfin.mobile org.videolan.vlc com.sonos.acr2
        """,
        AppKind.PLACES to """
            com.waze net.osmand.plus app.organicmaps com.citymapper.app.release com.thetransitapp.droid com.tranzmate
            com.ubercab me.lyft.android ee.mtakso.client com.alltrails.alltrails de.komoot.android
            com.life360.android.safetymapd com.yelp.android com.airbnb.android com.booking com.expedia.bookings
            com.tripadvisor.tripadvisor com.kayak.android com.united.mobile.android com.delta.mobile.android
            com.aa.android de.hafas.android.db com.thetrainline
            com.vsct.vsc.mobileticket  # SNCF Connect
            com.weather.Weather com.accuweather.android com.google.android.apps.weather
            com.wunderground.android.weather
        """,
        AppKind.PLAN to """
            com.google.android.keep com.google.android.apps.tasks com.google.android.apps.docs
            com.google.android.apps.docs.  # Docs, Sheets, Slides
            com.google.android.apps.recorder com.google.android.apps.classroom
            com.google.android.apps.labs.language.tailwind  # NotebookLM
            com.microsoft.office.officehubrow com.microsoft.office.word com.microsoft.office.excel
            com.microsoft.office.powerpoint com.microsoft.office.onenote com.microsoft.todos com.microsoft.skydrive
            com.dropbox.android com.nextcloud.client me.proton.android.drive me.proton.android.calendar notion.id
            md.obsidian com.evernote com.todoist com.ticktick.task com.trello com.asana.app
            com.atlassian.android.jira.core com.adobe.reader com.samsung.android.app.notes org.fossify.calendar
            org.fossify.notes
        """,
        AppKind.MONEY to """
            com.google.android.apps.walletnfcrel com.google.android.apps.nbu.paisa.user com.samsung.android.spay
            com.paypal. com.venmo com.squareup.cash com.zellepay.zelle com.klarna.android com.chase.
            com.wf.wellsfargomobile com.infonow.bofa com.usaa. com.konylabs.capitalone com.capitalone.
            com.citi.citimobile com.americanexpress. com.discoverfinancial. com.ally.MobileBanking
            com.usbank.mobilebanking com.pnc.ecommerce.mobile com.navyfederal.android com.sofi.mobile
            com.onedebit.chime com.schwab.mobile com.fidelity.android com.vanguard com.etrade.mobilepro.activity
            com.robinhood.android com.coinbase.android com.binance.dev com.creditkarma.mobile com.intuit.
            com.youneedabudget.evergreen.app com.revolut.revolut de.number26.android com.transferwise.android
            co.uk.getmondo com.starlingbank.android com.barclays.android.barclaysmobilebanking
            uk.co.hsbc.hsbcukmobilebanking com.grppl.android.shell.CMBlloydsTSB73 com.rbs.mobile.android.natwest
            de.dkb.portalapp
            com.starfinanz.  # Sparkasse
            de.ingdiba.bankingapp de.traderepublic.app com.ing.mobile nl.rabomobiel fr.creditagricole.androidapp
            net.bnpparibas.mescomptes com.bbva.bbvacontigo es.lacaixa.mobile.android.newwapicon se.bankgirot.swish
            no.dnb.vipps dk.danskebank.mobilepay ch.twint.payment
        """,
        AppKind.SHOPPING to """
            com.amazon.mShop.android.shopping com.ebay.mobile com.walmart.android com.target.ui com.etsy.android
            com.einnovation.temu com.zzkko com.alibaba.aliexpresshd com.bestbuy.android com.costco.app.android
            com.thehomedepot com.lowes.android com.ingka.ikea.app com.wayfair.wayfair com.shopify.arrive fr.vinted
            de.zalando.mobile com.asos.app com.instacart.client com.dd.doordash com.ubercab.eats com.grubhub.android
            com.deliveroo.orderapp com.starbucks.mobilecard
        """,
        AppKind.HEALTH to """
            com.google.android.apps.fitness com.google.android.apps.healthdata com.fitbit.FitbitMobile
            com.sec.android.app.shealth com.garmin.android.apps.connectmobile com.huawei.health com.ouraring.oura
            com.strava com.nike.plusgps com.onepeloton.callisto com.myfitnesspal.android com.headspace.android
            com.calm.android org.iggymedia.periodtracker com.clue.android epic.mychart.android
        """,
        AppKind.TOOLS to """
            # VPNs, DNS and firewalls (most also answer as a VPN)
            com.tailscale.ipn com.wireguard.android ch.protonvpn.android com.nordvpn.android com.expressvpn.vpn
            net.mullvad.mullvadvpn com.surfshark.vpnclient.android com.cloudflare.onedotonedotonedotone
            de.blinkt.openvpn net.openvpn.openvpn org.torproject.android
            # Terminals, SSH, remote desktops, code
            com.server.auditor.ssh.client com.termux org.connectbot com.google.chromeremotedesktop
            com.microsoft.rdc.androidx com.teamviewer. com.anydesk.anydeskandroid com.github.android
            # Passwords and sign-in codes
            com.x8bit.bitwarden com.onepassword.android com.lastpass.lpandroid com.dashlane proton.android.pass
            com.google.android.apps.authenticator2 com.azure.authenticator com.authy.authy
            # Smart home, watches and earbuds
            com.google.android.apps.chromecast.app com.amazon.dee.app com.ringapp com.tplink.kasa_android
            com.tplink.iot com.philips.lighting.hue2 com.samsung.android.oneconnect com.nest.android
            io.homeassistant.companion.android com.google.android.apps.wearables.maestro.companion
            com.google.android.apps.wear.companion com.google.android.wearable.app
            # The phone, its account and its carrier
            com.google.android.apps.subscriptions.red com.google.android.apps.tycho com.google.android.apps.adm
            com.google.android.apps.tips com.google.android.apps.translate com.google.android.apps.wellbeing
            com.google.android.apps.safetyhub com.google.android.apps.accessibility.
            com.google.android.marvin.talkback org.fdroid.fdroid com.aurora.store org.zwanoo.android.speedtest
            org.kde.kdeconnect_tp org.localsend.localsend_app com.nutomic.syncthingandroid com.sand.airdroid
            com.tmobile.pr.mytmobile com.vzw.hss.myverizon com.att.myWireless
        """,
        AppKind.PLAY to """
            com.google.android.play.games com.microsoft.xboxone.smartglass com.valvesoftware.android.steam.community
            com.scee.psxandroid com.nintendo.znca com.mojang.minecraftpe com.roblox.client com.chess
            org.lichess.mobileV2 com.nytimes.crosswords com.supercell. com.king. com.ea. com.nianticlabs. com.zynga.
        """,
    )

    // Parsed once, on first use: package names split on blanks, "#" starts a comment.
    internal val entries: List<Pair<String, AppKind>> by lazy {
        // The indentation and the double spaces before a "#" produce empty tokens. For example,
        // "com.instagram.barcelona  # Threads" becomes "com.instagram.barcelona  " after the
        // comment is cut, which splits into one name and two empty strings. The blank filter drops
        // those empty strings, so only the real names become pairs.
        TABLE.flatMap { (kind, block) ->
            block.lineSequence()
                .map { it.substringBefore('#') }
                .flatMap { it.split(' ', '\t') }
                .filter { it.isNotBlank() }
                .map { it to kind }
                .toList()
        }
    }

    /**
     * Names without a trailing dot must equal the whole package name to match.
     */
    private val exact: Map<String, AppKind> by lazy {
        // toMap keeps the last pair for a repeated key, so a name listed twice resolves to the
        // kind that comes later in TABLE.
        entries.filter { !it.first.endsWith('.') }.toMap()
    }

    /**
     * Prefix keys keep their trailing dot because kindOf builds candidates with the dot included.
     */
    private val prefixes: Map<String, AppKind> by lazy {
        // Same duplicate rule as the exact map: a repeated prefix resolves to its last kind.
        entries.filter { it.first.endsWith('.') }.toMap()
    }

    /** The known group of a package, or null if it is not in the table. */
    fun kindOf(packageName: String): AppKind? {
        // The exact lookup runs before any prefix test, so an exact entry such as
        // "com.google.android.apps.docs" beats the prefix "com.google.android.apps.docs." when the
        // package names it exactly.
        exact[packageName]?.let { return it }
        // Longest prefix wins.
        var dot = packageName.lastIndexOf('.')
        // The loop ends when lastIndexOf returns -1, meaning no dot remains, or 0, meaning a
        // leading dot. A name with no dot at all therefore never reaches the prefix map. For
        // example, "com.chase.sapphire" first tries "com.chase." and finds MONEY.
        while (dot > 0) {
            // The candidate runs up to and including the dot, so a package that equals a prefix
            // minus its dot never matches it. For example, "com.paypal" only tries "com.", which
            // is not a key, and so it returns null.
            val prefix = packageName.substring(0, dot + 1)
            // The first hit is returned at once, so shorter prefixes are consulted only if every
            // longer one missed.
            prefixes[prefix]?.let { return it }
            // Searching backward from dot - 1 skips the dot just used and finds the previous one.
            // Since the loop requires dot > 0, the start index here is never negative.
            dot = packageName.lastIndexOf('.', dot - 1)
        }
        // The package is neither an exact entry nor under any listed prefix, so it has no known
        // kind.
        return null
    }
}
