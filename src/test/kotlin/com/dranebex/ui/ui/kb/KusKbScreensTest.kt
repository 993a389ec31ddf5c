package com.dranebex.ui.ui.kb

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.KusPreferredView
import com.dranebex.stub.DranebexChatService
import com.dranebex.ui.Dranebex
import com.dranebex.ui.KusChatActivity
import com.dranebex.ui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** The knowledge base screens against the chat service stand-in's KB content. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp") // room for every row
class KusKbScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    // The stand-in's data, with a category description that needs trimming.
    private val data = File.createTempFile("kb-data", ".json").apply {
        deleteOnExit()
        // The path is relative to the working directory, so these tests must run from the project
        // directory. If the quoted title stops matching, replace leaves the data unchanged, and
        // the category test no longer checks trimming.
        writeText(File("stubs/com/dranebex/stub/chat-service-data.json").readText()
            .replace("\"Shipping, tracking and returns\"", "\"  Shipping, tracking and returns\\n \""))
    }
    /**
     * Every service started here, including one started partway through a test, is stopped in
     * tearDown.
     */
    private val services = mutableListOf<DranebexChatService>()
    private val root = arrayOf("Featured Articles", "How do I return an item?", "Categories", "Orders", "Account")

    private fun startService(port: Int = 0) = DranebexChatService(data, port).start().also { services += it }

    @After
    fun tearDown() = services.forEach { it.stop() }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 10 s. Each turn runs the main-looper tasks due within 20 ms, then sleeps
        // 10 ms of real time so work off the main thread can progress. A condition that is already
        // true returns at once; a timeout throws IllegalStateException.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Opens the SDK on the knowledge base root, or with an intent of the app's own. */
    private fun open(baseUrl: String = startService().baseUrl, intent: Intent? = null): KusChatActivity {
        // The default baseUrl starts a new service on every call that omits it, so the second open
        // in a test talks to a second service.
        Dranebex.init(app, "dorlanex-dev-key", baseUrl, baseUrl)
        Dranebex.getInstance().open(KusPreferredView.KB_ONLY)
        // The SDK's start intent is always taken off the shadow's queue, even when the test passes
        // its own intent, which then replaces it.
        val started = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(KusChatActivity::class.java, intent ?: started).setup().get()
    }

    /**
     * Only laid-out children are counted, so rows scrolled off screen would be missing, hence the
     * tall screen qualifier. A list not yet shown gives no rows, and the wait goes on.
     */
    private fun KusChatActivity.rows(list: Int): List<View> =
        findViewById<RecyclerView?>(list)?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.orEmpty()

    /**
     * A row that is neither a TextView nor holds R.id.title throws here, which ends the wait at
     * once instead of timing out.
     */
    private fun View.text() = ((this as? TextView) ?: findViewById(R.id.title)).text.toString()

    private fun KusChatActivity.waitForRows(list: Int, vararg texts: String): List<View> {
        // The texts must match exactly, in order and in number.
        waitFor { rows(list).map { it.text() } == texts.toList() }
        return rows(list)
    }

    private fun KusChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private fun KusChatActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun rootListsFeaturedArticlesThenCategoriesWithTheTeamInTheToolbar() {
        val activity = open()
        activity.waitForRows(R.id.rv_kb_categories, *root)
        waitFor { activity.text(R.id.title) == "Dorlanex Support" }
        val avatar = activity.findViewById<ViewGroup>(R.id.team_avatar)
        assertEquals("D", (avatar.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun categoryShowsItsDescriptionSubcategoriesAndArticlesAndOpensASubcategory() {
        val activity = open()
        // Index 3 of root is "Orders".
        activity.waitForRows(R.id.rv_kb_categories, *root)[3].performClick()
        // The first row is the category description, shown without the spaces and newline added to
        // the data. Index 1 is "Shipping".
        activity.waitForRows(R.id.rv_sub_categories,
            "Shipping, tracking and returns", "Shipping", "How do I return an item?")[1].performClick()
        activity.waitForRows(R.id.rv_sub_categories, "Delivery times and costs", "When will my order arrive?")
        assertEquals("Shipping", activity.findViewById<Toolbar>(R.id.toolbar).title)

        // An empty category, opened by the app's intent.
        val empty = open(intent = Intent(app, KusChatActivity::class.java).putExtra("openCategoryWithId", "cat-old"))
        waitFor { empty.shows(R.id.empty_search_view) }
        assertEquals("No articles", empty.text(R.id.empty_title))
    }

    @Test
    fun articleOpensAndSearchFindsArticlesByAWordAndOpensOne() {
        val activity = open()
        // Index 1 of root is the featured article.
        activity.waitForRows(R.id.rv_kb_categories, *root)[1].performClick()
        waitFor { activity.findViewById<TextView>(R.id.body)?.text.toString() == "Open Orders, pick the item and tap Return." }
        assertEquals("How do I return an item?", activity.text(R.id.title))

        // Back returns to the root, which carries the search button.
        activity.onBackPressed()
        waitFor { activity.findViewById<View>(R.id.search_button) != null }
        activity.findViewById<View>(R.id.search_button).performClick()
        waitFor { activity.findViewById<View>(R.id.search_query) != null }
        activity.findViewById<EditText>(R.id.search_query).setText("delivery")
        activity.waitForRows(R.id.rv_search_results, "When will my order arrive?")[0].performClick()
        waitFor { activity.findViewById<TextView>(R.id.body)?.text.toString() == "Standard delivery takes 3 to 5 business days." }
    }

    @Test
    fun offlineShowsTheBannerAndNoNetworkViewAndRetryFetchesAgain() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        val network = manager.activeNetworkInfo
        // The active network is saved for the end of the test, then cleared so the SDK starts
        // offline.
        connectivity.setActiveNetworkInfo(null)
        // Nothing answers on the port yet.
        val port = ServerSocket(0).use { it.localPort }
        val activity = open("http://127.0.0.1:$port")
        waitFor { activity.shows(R.id.no_network_view) && activity.shows(R.id.offline_banner) }
        assertEquals(0, activity.rows(R.id.rv_kb_categories).size)

        // This is the port the activity's base URL already names, so retry reaches the service
        // without reopening.
        startService(port)
        activity.findViewById<View>(R.id.retry_conversation).performClick()
        activity.waitForRows(R.id.rv_kb_categories, *root)

        // Restored before the callbacks run, because they read activeNetwork.
        connectivity.setActiveNetworkInfo(network)
        connectivity.networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        waitFor { !activity.shows(R.id.no_network_view) && !activity.shows(R.id.offline_banner) }
    }
}
