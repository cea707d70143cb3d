/*
 * Shows a programme guide: a list of live channels laid against four half-hour columns, with a
 * small live preview player above it. The channel list starts as a window of at most 32 cached
 * channels around the selection. A background load later replaces it with the full visible list
 * for the source. Scrolling and moving back in time start batched background loads of short EPG
 * and replay EPG data, which are merged into EpgCache and redrawn one channel at a time. OK on a
 * cell previews or opens the live channel, offers reminder actions for a future programme, or
 * starts a replay. PlaybackSession is attached to the preview view from onStart until onStop.
 */
package com.example.meintv

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProgramGuideActivity : AppCompatActivity() {
    private lateinit var sourceStore: SourceStore
    private lateinit var previewPlayer: PlayerView
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var description: TextView
    private lateinit var gridList: RecyclerView
    private lateinit var adapter: EpgGridAdapter
    private var channels: List<MediaEntry> = emptyList()
    /**
     * Start of the leftmost time column in epoch milliseconds. onCreate floors it to a half hour
     * and shiftTime moves it in whole half hours, so it stays a multiple of 30 minutes; the
     * adapter reads it through baseTimeProvider whenever a row is bound.
     */
    private var baseTime = 0L
    /**
     * Channel that a tap on the preview opens in full screen; tune replaces it with each channel
     * it starts.
     */
    private var previewItem: MediaEntry? = null
    /**
     * Id of the channel whose first OK started the preview; a second OK on the same channel opens
     * full screen and clears it, while OK on another channel overwrites it.
     */
    private var armedLiveItemId: String? = null
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Keyed by stableKey: a key in a loading set blocks duplicate requests while its batch runs,
     * and a key in a loaded set is not requested again in this activity, even if the response was
     * empty.
     */
    private val shortEpgLoading = LinkedHashSet<String>()
    private val shortEpgLoaded = LinkedHashSet<String>()
    private val catchupLoaded = LinkedHashSet<String>()
    private val catchupLoading = LinkedHashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg)
        TouchBackButton.install(this)
        sourceStore = SourceStore(this)
        // The lateinit field declared further down must be set here, before the adapter's
        // isReminded lambda or showInfo read it.
        reminderStore = ProgramReminderStore(this)
        previewPlayer = findViewById(R.id.epgPreviewPlayer)
        previewPlayer.contentDescription = UiText.detail(
            this, "Vorschaubild antippen für Vollbild", "Tap preview for full screen"
        )
        previewPlayer.setOnClickListener {
            // Tap target falls back from previewItem to the session's current item if it is live,
            // then to the last live item; if all are null the tap does nothing.
            val target = previewItem ?: PlaybackSession.currentItem?.takeIf { it.kind == ContentKind.LIVE }
            ?: PlaybackSession.lastLiveItem
            target?.let(::openLiveFullScreen)
        }
        title = findViewById(R.id.epgTitle)
        status = findViewById(R.id.epgStatus)
        description = findViewById(R.id.epgDescription)
        // For example, 14:47:12 becomes 14:30:00 when the zone offset is a whole number of half
        // hours, because the modulo works on epoch milliseconds.
        baseTime = floorToHalfHour(System.currentTimeMillis())
        bindTimeHeader()
        val selectedId = intent.getStringExtra("stream_id")
        // Until loadVisibleChannelList replaces the list, at most 32 channels around the requested
        // stream are shown.
        channels = windowAroundSelection(
            SessionCache.liveChannels,
            selectedId,
            32
        )
        if (channels.isEmpty()) {
            // With an empty session cache, the guide still shows the last played live channel as
            // its only row.
            PlaybackSession.lastLiveItem?.let { channels = listOf(it) }
        }
        adapter = EpgGridAdapter(
            baseTimeProvider = { baseTime },
            onFocusProgram = { item, program -> showInfo(item, program) },
            onTune = { item, program -> playSelected(item, program) },
            onShiftTime = ::shiftTime,
            isReminded = { item, program ->
                program?.let { reminderStore.isScheduled(item, it) } ?: false
            }
        )
        gridList = findViewById(R.id.epgGridList)
        gridList.layoutManager = LinearLayoutManager(this)
        gridList.adapter = adapter
        // With no item animator, the per-channel refreshes from the EPG loaders redraw without
        // change animations.
        gridList.itemAnimator = null
        gridList.setHasFixedSize(true)
        gridList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Runs on every scroll event; the loading and loaded key sets keep repeated calls
                // from issuing the same requests again.
                requestVisibleEpg()
            }
        })
        adapter.submit(channels)
        // The highlighted channel is the requested one if it is in the window, else the last live
        // item, else the first row.
        val selectedItem = channels.firstOrNull { it.id == selectedId }
            ?: PlaybackSession.lastLiveItem
            ?: channels.firstOrNull()
        // The preview prefers what is already playing live over the selection, so opening the
        // guide does not switch channels by itself.
        previewItem = PlaybackSession.currentItem
            ?.takeIf { it.kind == ContentKind.LIVE }
            ?: PlaybackSession.lastLiveItem
                    ?: selectedItem
        showInfo(selectedItem, selectedItem?.let { EpgCache.current(it) })
        // Posted because visible positions are only known after the first layout; before it,
        // visibleChannelSlice finds no positions and returns an empty list.
        gridList.post { requestVisibleEpg() }
        // Passes the original requested id so the full list can scroll back to that channel once
        // it arrives.
        loadVisibleChannelList(selectedId)
    }

    /**
     * Assigned early in onCreate; declared here but needed by the adapter and by showInfo.
     */
    private lateinit var reminderStore: ProgramReminderStore

    /**
     * Set by openReplay, which pauses the live session; the next onStart resumes live playback
     * once and clears it.
     */
    private var resumeLiveAfterReplay = false

    override fun onStart() {
        super.onStart()
        PlaybackSession.attach(this, previewPlayer, playWhenReady = true)
        if (resumeLiveAfterReplay) {
            PlaybackSession.resume()
            resumeLiveAfterReplay = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches on the next message of the view, after the pending layout, and skips this
        // when the activity is finishing or destroyed.
        previewPlayer.post {
            if (!isFinishing && !isDestroyed) {
                PlaybackSession.detach(previewPlayer)
                PlaybackSession.attach(this, previewPlayer, playWhenReady = true)
                previewPlayer.requestLayout()
                previewPlayer.invalidate()
            }
        }
    }

    override fun onStop() {
        // Detaches before super.onStop, so the session no longer draws into this screen's view
        // once it is stopped.
        PlaybackSession.detach(previewPlayer)
        super.onStop()
    }

    private fun bindTimeHeader() {
        // Labels the four columns at baseTime plus 0, 30, 60 and 90 minutes; a baseTime of 14:30
        // gives 14:30, 15:00, 15:30 and 16:00.
        listOf(R.id.epgTime0, R.id.epgTime1, R.id.epgTime2, R.id.epgTime3).forEachIndexed { index, id ->
            findViewById<TextView>(id).text = timeFormat.format(Date(baseTime + index * 30L * 60L * 1000L))
        }
    }

    private fun shiftTime(delta: Int) {
        // Each unit of delta is one half-hour column; for example, delta -1 from 14:30 gives
        // 14:00.
        baseTime += delta * 30L * 60L * 1000L
        bindTimeHeader()
        // Every row is rebound, because the place of each programme cell depends on baseTime.
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
        status.text = if (delta > 0) {
            UiText.detail(this, "30 Minuten weiter", "30 minutes later")
        } else {
            UiText.detail(this, "30 Minuten zurück", "30 minutes earlier")
        }
        // Replay-EPG laden, sobald zurückliegende Zeitblöcke angezeigt werden
        if (baseTime < floorToHalfHour(System.currentTimeMillis())) {
            loadCatchupEpgForVisibleChannels()
        }
    }

    private fun floorToHalfHour(value: Long): Long {
        val halfHour = 30L * 60L * 1000L
        // halfHour is 1,800,000 ms; 5,520,000 minus 5,520,000 % 1,800,000 (120,000) gives
        // 5,400,000.
        return value - value % halfHour
    }

    private fun windowAroundSelection(
        all: List<MediaEntry>,
        selectedId: String?,
        max: Int
    ): List<MediaEntry> {
        // Lists of up to max entries are returned whole; this also keeps an empty list away from
        // the coerceIn call below, whose upper bound would be -1.
        if (all.size <= max) return all
        val selectedIndex = all.indexOfFirst { it.id == selectedId }
        // If the requested id is not in the list, the window centres on the session's current live
        // index, clamped to the list.
        val anchor = if (selectedIndex >= 0) selectedIndex else SessionCache.currentLiveIndex.coerceIn(
            0,
            all.lastIndex
        )
        val start = (anchor - max / 2).coerceAtLeast(0)
        val end = (start + max).coerceAtMost(all.size)
        // Example with 100 channels and max 32: anchor 90 gives start 74, end 100 and slice
        // 68..99; anchor 5 gives start 0, end 32 and slice 0..31. Taking end - max keeps the
        // window full near the end.
        return all.subList((end - max).coerceAtLeast(0), end)
    }

    /**
     * Fills the title, status and description for a channel and programme; a null program falls
     * back to the cached current one. The first matching case wins, in this order: future with
     * reminder, future, ended with replay, ended, running, next, then the group.
     */
    private fun showInfo(item: MediaEntry?, program: Program?) {
        if (item == null) {
            title.text = UiText.detail(this, "Programmübersicht", "Programme guide")
            status.text = UiText.detail(this, "Keine Sender geladen", "No channels loaded")
            description.text = ""
            return
        }
        title.text = item.name
        val current = program ?: EpgCache.current(item)
        val next = EpgCache.next(item)
        val now = System.currentTimeMillis()
        // With now at 20:10, a 19:00–20:00 programme has ended; a 20:30 start is future. With no
        // programme both flags are false, so the description shows the navigation hint.
        val hasEnded = current?.stop?.let { it <= now } == true
        val isFuture = current?.start?.let { it > now } == true
        val hasReminder = current?.let { reminderStore.isScheduled(item, it) } == true
        status.text = when {
            current != null && isFuture && hasReminder -> {
                "⏰ ${timeFormat.format(Date(current.start))}  ${current.title}"
            }

            current != null && isFuture -> {
                "${timeFormat.format(Date(current.start))}  ${current.title}"
            }

            current != null && hasEnded && item.catchupAvailable -> {
                "↺ Replay  ${timeFormat.format(Date(current.start))}–${timeFormat.format(Date(current.stop))}  ${current.title}"
            }

            current != null && hasEnded -> {
                "${timeFormat.format(Date(current.start))}–${timeFormat.format(Date(current.stop))}  ${current.title}  •  ${
                    UiText.detail(
                        this,
                        "Replay nicht verfügbar",
                        "Replay unavailable"
                    )
                }"
            }

            current != null -> {
                "${timeFormat.format(Date(current.start))}–${timeFormat.format(Date(current.stop))}  ${current.title}"
            }

            next != null -> {
                "${UiText.detail(this, "Als Nächstes", "Next")} ${timeFormat.format(Date(next.start))}: ${next.title}"
            }

            else -> {
                // Last resort when no programme is known: the channel group, or the literal
                // "Live-TV".
                item.group ?: "Live-TV"
            }
        }
        // A non-blank programme description always wins; otherwise the hint follows the same state
        // order as the status above.
        description.text = current?.description?.takeIf { it.isNotBlank() } ?: when {
            isFuture && hasReminder -> UiText.detail(
                this,
                "Diese Sendung ist vorgemerkt. OK öffnet die Aktionen.",
                "This programme is saved. Press OK for actions."
            )

            isFuture -> UiText.detail(
                this,
                "OK zum Vormerken oder um den Sender jetzt anzusehen.",
                "Press OK to save a reminder or watch the channel now."
            )

            hasEnded && item.catchupAvailable -> UiText.detail(
                this,
                "OK startet diese Sendung aus dem Archiv des IPTV-Anbieters.",
                "Press OK to start this programme from the provider's replay archive."
            )

            hasEnded -> UiText.detail(
                this,
                "Für diesen Sender stellt der IPTV-Anbieter kein Replay bereit.",
                "The IPTV provider does not offer replay for this channel."
            )

            else -> UiText.detail(
                this,
                "Mit LINKS/RECHTS durch die Zeit, HOCH/RUNTER durch die Sender. OK startet die laufende Sendung direkt im Vollbild.",
                "Use LEFT/RIGHT for time and UP/DOWN for channels. Press OK to open the current programme in full screen."
            )
        }
    }

    private fun tune(item: MediaEntry) {
        // Channels without a stream URL are ignored, so nothing is saved or played for them.
        if (item.streamUrl.isNullOrBlank()) return
        val index = SessionCache.liveChannels.indexOfFirst { it.id == item.id }
        // The session index is updated only when the channel is also in SessionCache.liveChannels.
        if (index >= 0) SessionCache.currentLiveIndex = index
        sourceStore.saveLastLive(item)
        PlaybackSession.play(this, item)
        previewItem = item
        showInfo(item, EpgCache.current(item))
    }

    /**
     * Opens the player activity for a live channel, but first tunes it, so the shared session is
     * already playing that channel.
     */
    private fun openLiveFullScreen(item: MediaEntry) {
        // Without a non-blank URL, nothing is tuned or launched.
        val url = item.streamUrl?.takeIf { it.isNotBlank() } ?: return
        tune(item)
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("name", item.name)
            putExtra("url", url)
            putExtra("kind", "LIVE")
            putExtra("tvg_id", item.tvgId)
            putExtra("source_id", item.sourceId)
            putExtra("stream_id", item.id)
            putExtra("return_to_live_preview", true)
        }
        startActivity(intent)
    }

    /**
     * Chooses the OK action from the programme's time. No programme, or a running one with start ≤
     * now < stop, goes to the preview; a future one goes to the reminder dialog; an ended one
     * tries a replay.
     */
    private fun playSelected(item: MediaEntry, program: Program?) {
        val now = System.currentTimeMillis()
        val programHasEnded = program?.stop?.let { it <= now } == true
        val programIsFuture = program?.start?.let { it > now } == true
        when {
            program == null -> previewOrOpenLive(item)
            programIsFuture -> showFutureProgramActions(item, program)
            !programHasEnded -> previewOrOpenLive(item)
            else -> {
                val xtream = sourceStore.get(item.sourceId)
                // Replay is offered only when the channel's source is an Xtream profile and the
                // channel has catch-up.
                if (xtream?.isXtream == true && item.catchupAvailable) {
                    // A programme that already carries a catch-up start opens at once, without a
                    // network call.
                    val readyProgram = program.takeIf {
                        it.catchupAvailable && !it.catchupStart.isNullOrBlank()
                    }
                    if (readyProgram != null) {
                        openReplay(xtream, item, readyProgram)
                        return
                    }
                    status.text = UiText.detail(
                        this,
                        "Replay wird geladen…",
                        "Loading replay…"
                    )
                    lifecycleScope.launch {
                        val replayPrograms = withContext(Dispatchers.IO) {
                            // Any failure while loading the archive becomes an empty list, which
                            // leads to the "no longer available" message below.
                            runCatching { ContentRepository.loadCatchupEpg(xtream, item) }
                                .getOrDefault(emptyList())
                        }
                        if (replayPrograms.isNotEmpty()) {
                            EpgCache.merge(item, replayPrograms)
                            // Marking the channel as loaded keeps loadCatchupEpgForVisibleChannels
                            // from fetching the same archive again.
                            catchupLoaded += item.stableKey()
                            adapter.refreshChannel(item)
                        }
                        // Nächstgelegene Archivsendung: höchstens 5 Minuten Abweichung oder gleicher Titel
                        val matchingReplay = replayPrograms
                            .filter { it.catchupAvailable }
                            .minByOrNull { abs(it.start - program.start) }
                            ?.takeIf {
                                // Only the single nearest entry is tested. For a 20:00 "News", an
                                // entry at 19:58 is 2 minutes off and is taken; a nearest entry 12
                                // minutes off is taken only if its title matches, and a farther
                                // entry with the same title is never considered.
                                abs(it.start - program.start) <= 5 * 60_000L ||
                                        it.title.equals(program.title, ignoreCase = true)
                            }
                        if (matchingReplay != null) {
                            openReplay(xtream, item, matchingReplay)
                        } else {
                            status.text = UiText.detail(
                                this@ProgramGuideActivity,
                                "Diese Sendung ist nicht mehr im Replay-Archiv verfügbar.",
                                "This programme is no longer available in the replay archive."
                            )
                        }
                    }
                } else {
                    // The placeholder is replaced by plain string substitution, not by formatting.
                    status.text = UiText.detail(
                        this,
                        "Replay für %s nicht verfügbar",
                        "Replay unavailable for %s"
                    ).replace("%s", item.name)
                }
            }
        }
    }

    /**
     * First OK on a channel starts it in the preview; a second OK on the same channel, with
     * nothing else armed in between, opens it in full screen.
     */
    private fun previewOrOpenLive(item: MediaEntry) {
        if (armedLiveItemId == item.id) {
            armedLiveItemId = null
            openLiveFullScreen(item)
            return
        }
        tune(item)
        // Attaching again after play binds the preview view to the session that now plays this
        // channel.
        PlaybackSession.attach(this, previewPlayer, playWhenReady = true)
        armedLiveItemId = item.id
        status.text = UiText.detail(
            this,
            "Vorschau läuft • OK erneut für Vollbild",
            "Preview playing • press OK again for full screen"
        )
    }

    private fun showFutureProgramActions(item: MediaEntry, program: Program) {
        // An existing reminder is found by comparing the id that reminderStore derives for this
        // channel and programme with every stored reminder.
        val reminderId = reminderStore.reminderId(item, program)
        val existing = reminderStore.all().firstOrNull { it.id == reminderId }
        val range = "${timeFormat.format(Date(program.start))}–${timeFormat.format(Date(program.stop))}"
        val message = buildString {
            append(item.name)
            append("\n")
            append(range)
            program.description?.takeIf { it.isNotBlank() }?.let {
                append("\n\n")
                append(it)
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(program.title)
            .setMessage(message)
            .setNeutralButton(
                UiText.detail(this, "Sender jetzt ansehen", "Watch channel now")
            ) { _, _ -> openLiveFullScreen(item) }
            .setNegativeButton(UiText.text(this, UiText.Key.CLOSE), null)
        if (existing != null) {
            // Removing a reminder cancels its scheduled alert and deletes it from the store, then
            // redraws the row and the info so the reminder mark goes away.
            dialog.setPositiveButton(
                UiText.detail(this, "Vormerkung entfernen", "Remove reminder")
            ) { _, _ ->
                ProgramReminderScheduler.cancel(this, existing)
                reminderStore.remove(existing.id)
                adapter.refreshChannel(item)
                showInfo(item, program)
                status.text = UiText.detail(this, "Vormerkung entfernt", "Reminder removed")
            }
        } else {
            dialog.setPositiveButton(
                UiText.detail(this, "⏰ Vormerken", "⏰ Set reminder")
            ) { _, _ ->
                showReminderLeadTimeDialog(item, program)
            }
        }
        dialog.show()
    }

    private fun showReminderLeadTimeDialog(item: MediaEntry, program: Program) {
        // Minutes before start, matched by index to the labels below; picking "10 minutes before"
        // gives leadTimes[2] = 10.
        val leadTimes = intArrayOf(0, 5, 10, 15, 30)
        val labels = arrayOf(
            UiText.detail(this, "Bei Beginn", "At start"),
            UiText.detail(this, "5 Minuten vorher", "5 minutes before"),
            UiText.detail(this, "10 Minuten vorher", "10 minutes before"),
            UiText.detail(this, "15 Minuten vorher", "15 minutes before"),
            UiText.detail(this, "30 Minuten vorher", "30 minutes before")
        )
        AlertDialog.Builder(this)
            .setTitle(
                UiText.detail(
                    this,
                    "Wann erinnern?",
                    "When should I remind you?"
                )
            )
            .setItems(labels) { _, index ->
                val minutesBefore = leadTimes[index]
                val reminder = reminderStore.add(
                    item,
                    program,
                    minutesBefore = minutesBefore
                )
                // The reminder is scheduled first, and the notification permission is requested
                // afterwards if it is needed.
                ProgramReminderScheduler.schedule(this, reminder)
                ProgramReminderScheduler.requestNotificationPermissionIfNeeded(this)
                adapter.refreshChannel(item)
                showInfo(item, program)
                status.text = if (minutesBefore == 0) {
                    UiText.detail(
                        this,
                        "⏰ Vorgemerkt • Erinnerung bei Beginn",
                        "⏰ Saved • reminder at start"
                    )
                } else {
                    UiText.detail(
                        this,
                        "⏰ Vorgemerkt • Erinnerung %d Minuten vorher",
                        "⏰ Saved • reminder %d minutes before"
                    ).replace("%d", minutesBefore.toString())
                }
            }
            .setNegativeButton(
                UiText.detail(this, "Abbrechen", "Cancel"),
                null
            )
            .show()
    }

    /**
     * Builds the catch-up URL and opens it in the player as VOD. Any exception while building the
     * URL only sets a failure message, and live playback is left untouched.
     */
    private fun openReplay(source: SourceProfile, item: MediaEntry, program: Program) {
        runCatching { ContentRepository.xtreamCatchupUrl(source, item, program) }
            .onSuccess { url ->
                PlaybackSession.pause()
                resumeLiveAfterReplay = true
                val intent =
                    Intent(this, PlayerActivity::class.java).apply {
                        putExtra("name", "${item.name} • ${program.title}")
                        putExtra("url", url)
                        putExtra("kind", "VOD")
                        putExtra(
                            "description",
                            "Replay • ${timeFormat.format(Date(program.start))}–${timeFormat.format(Date(program.stop))}"
                        )
                    }
                startActivity(intent)
            }
            .onFailure {
                status.text = UiText.detail(
                    this,
                    "Replay konnte nicht gestartet werden.",
                    "Replay could not be started."
                )
            }
    }

    /**
     * Fetches replay EPG for the visible channels that offer catch-up and are neither loaded nor
     * loading. The source comes from the first visible channel and is used for all of them;
     * non-Xtream sources are skipped.
     */
    private fun loadCatchupEpgForVisibleChannels() {
        val visibleChannels = visibleChannelSlice()
        val source = visibleChannels.firstOrNull()
            ?.let { sourceStore.get(it.sourceId) }
            ?.takeIf { it.isXtream }
            ?: return
        val items = visibleChannels.filter {
            it.catchupAvailable &&
                    it.stableKey() !in catchupLoaded &&
                    it.stableKey() !in catchupLoading
        }
        if (items.isEmpty()) return
        // Keys are marked as loading before the coroutine starts, so calls made in between skip
        // these channels.
        items.forEach { catchupLoading += it.stableKey() }
        lifecycleScope.launch {
            // Up to four requests run in parallel on IO, and each batch is awaited before the next
            // one starts.
            items.chunked(4).forEach { batch ->
                val loaded = batch.map { item ->
                    async(Dispatchers.IO) {
                        item to runCatching {
                            ContentRepository.loadCatchupEpg(source, item)
                        }.getOrDefault(emptyList())
                    }
                }.awaitAll()
                loaded.forEach { (item, programs) ->
                    catchupLoading -= item.stableKey()
                    // Channels whose load failed or came back empty are still marked loaded, so
                    // they are not fetched again.
                    catchupLoaded += item.stableKey()
                    if (programs.isNotEmpty()) EpgCache.merge(item, programs)
                    adapter.refreshChannel(item)
                }
            }
        }
    }

    private fun loadVisibleChannelList(selectedId: String?) {
        // The source comes from the intent extra, or else from the first shown channel.
        val sourceId = intent.getStringExtra("source_id") ?: channels.firstOrNull()?.sourceId
        val source = sourceId?.let { sourceStore.get(it) } ?: return
        lifecycleScope.launch {
            val fullVisibleList = runCatching {
                GlobalSearchCatalog.loadVisibleLive(this@ProgramGuideActivity, source)
            }.getOrDefault(emptyList())
            // The result is dropped if it is empty, if the activity is ending, or if the current
            // source changed while it loaded.
            if (fullVisibleList.isEmpty() || isFinishing || isDestroyed || sourceStore.current()?.id != source.id) {
                return@launch
            }
            channels = fullVisibleList
            // The full list also replaces the session cache, so later screens and tune use the
            // same indexes.
            SessionCache.liveChannels = fullVisibleList
            val selectedIndex = fullVisibleList.indexOfFirst { it.id == selectedId }
            if (selectedIndex >= 0) SessionCache.currentLiveIndex = selectedIndex
            adapter.submit(fullVisibleList)
            if (selectedIndex >= 0) gridList.scrollToPosition(selectedIndex)
            gridList.post { requestVisibleEpg() }
        }
    }

    /**
     * Returns the channels currently on screen, clamped to the bounds of channels. Positions 3..9
     * with 6 channels give the slice 3..5.
     */
    private fun visibleChannelSlice(): List<MediaEntry> {
        if (channels.isEmpty()) return emptyList()
        val manager = gridList.layoutManager as? LinearLayoutManager ?: return emptyList()
        val firstVisible = manager.findFirstVisibleItemPosition()
        val lastVisible = manager.findLastVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION || lastVisible == RecyclerView.NO_POSITION) {
            return emptyList()
        }
        val safeStart = firstVisible.coerceIn(0, channels.lastIndex)
        val safeEnd = lastVisible.coerceIn(safeStart, channels.lastIndex)
        return channels.subList(safeStart, safeEnd + 1)
    }

    private fun requestVisibleEpg() {
        val visibleChannels = visibleChannelSlice()
        if (visibleChannels.isEmpty()) return
        loadMissingEpg(visibleChannels)
    }

    /**
     * Requests short EPG for channels with no cached programmes. For non-Xtream sources nothing is
     * fetched; a playlist hint is shown only when none of the given channels has cached data.
     */
    private fun loadMissingEpg(items: List<MediaEntry>) {
        val source = items.firstOrNull()?.let { sourceStore.get(it.sourceId) } ?: return
        if (!source.isXtream) {
            if (items.none { EpgCache.list(it).isNotEmpty() }) {
                status.text = UiText.detail(
                    this,
                    "EPG-Daten werden aus der Playlist verwendet.",
                    "EPG data is read from the playlist."
                )
            }
            return
        }
        val missing = items.filter {
            EpgCache.list(it).isEmpty() &&
                    it.id.isNotBlank() &&
                    it.stableKey() !in shortEpgLoaded &&
                    shortEpgLoading.add(it.stableKey())
        }
        if (missing.isEmpty()) return

        lifecycleScope.launch {
            // Batches of four run in parallel on IO, one batch after another. A failed request
            // counts as an empty guide, but its channel is still marked loaded.
            missing.chunked(4).forEach { batch ->
                val responses = batch.map { item ->
                    async(Dispatchers.IO) {
                        item to runCatching {
                            ContentRepository.loadShortEpg(
                                source,
                                item,
                                10
                            )
                        }.getOrDefault(emptyList())
                    }
                }.awaitAll()

                responses.forEach { (item, guide) ->
                    shortEpgLoading -= item.stableKey()
                    shortEpgLoaded += item.stableKey()
                    if (guide.isNotEmpty()) EpgCache.merge(item, guide)
                    adapter.refreshChannel(item)
                }
            }
        }
    }

}
