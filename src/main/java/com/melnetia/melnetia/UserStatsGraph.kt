/*
 * Shows a climber's logged ascents as a horizontal bar chart grouped by grade, with a table of
 * per-grade counts under it. onCreate reads the user id and title from the intent and sets a SQL
 * filter for that climber. Once the graph container has a measured width, it calls buildGraph,
 * which queries the content provider with filterClause, tallies rows by grade and style, and
 * rebuilds both layouts from scratch. The filter dialog rewrites filterClause, selectedYear and
 * the action-bar title as a year is picked, and its OK button rebuilds the graph. Tapping a grade
 * row opens ACAscentsSublist for the current user, grade and year, and a rightward swipe goes
 * back.
 */
package com.melnetia.melnetia

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewGroup.MarginLayoutParams
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.melnetia.melnetia.DimensionUtil.dpToPx
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.abs

class UserStatsGraph : BaseActivity() {
  private var density: Float = 0f
  private var downX = 0f
  private var upX = 0f
  private var downY = 0f
  private var upY = 0f
  private var selectedSpinnerPosition = 0
  private var userId: String = ""
  /**
   * Full row width in pixels. It is 380 only until onCreate replaces it with the measured width of
   * the graph container, and every row and bar width is derived from it.
   */
  private var graphWidth = 380
  /**
   * Width of the grade label column, passed through dpToPx, so the bar area is graphWidth minus
   * its converted size.
   */
  private val labelWidth = 60
  /**
   * -1 means lifetime, with no year bound; any other value is the year picked in the dialog and is
   * also sent to ACAscentsSublist.
   */
  private var selectedYear = -1
  private var graphTitle: String = ""
  /**
   * SQL selection for the content provider query. onCreate and the spinner listener build it, and
   * buildGraph reads it.
   */
  private var filterClause: String = ""

  private fun buildGraph() {
    val ascents: Array<Int> = Array(40) { 0 }
    val redpoints: Array<Int> = Array(40) { 0 }
    val flashes: Array<Int> = Array(40) { 0 }
    val sends: Array<Int> = Array(40) { 0 }
    val gradeCounts: Array<Int> = Array(40) { 0 }

    val ascentsCursor = contentResolver.query(ACContentProvider.ONSIGHTS_URI, null, filterClause, null, null)
    if (ascentsCursor == null) finish()
    while (ascentsCursor!!.moveToNext()) {
      // The grade indexes the 40-slot arrays, so it must fall in 0..39; negatives are clamped to
      // 0, as ACAscentsSublist lists them under grade 0.
      val grade = ascentsCursor.getInt(
          ascentsCursor.getColumnIndexOrThrow("res3int")).coerceAtLeast(0)
      gradeCounts[grade] = gradeCounts[grade] + 1
      // res1int picks the tally: 0 adds to ascents, 1 to flashes, and both 2 and 3 to sends; any
      // other value is counted only in gradeCounts.
      when (ascentsCursor.getInt(ascentsCursor.getColumnIndexOrThrow("res1int"))) {
        0 -> ascents[grade] = ascents[grade] + 1
        1 -> flashes[grade] = flashes[grade] + 1
        2 -> sends[grade] = sends[grade] + 1
        3 -> sends[grade] = sends[grade] + 1
      }
    }
    ascentsCursor.close()
    val graphLayout = findViewById<LinearLayout>(R.id.ascent_graph)
    graphLayout.removeAllViews()
    // Summary row: one full-width bar split into sends, flashes and ascents in proportion to the
    // total, each segment labeled with its count. For example, a total of 10 with 2 sends, 3
    // flashes and 5 ascents gives 20%, 30% and 50%.
    if (gradeCounts.sum() > 0) {
      val (_, flashesLayout) = createGradeRow(graphLayout, -1, gradeCounts.sum().toString())
      flashesLayout.addView(createBarSegment(sends.sum().toFloat(), gradeCounts.sum(), R.color.region_color, sends.sum()))
      flashesLayout.addView(createBarSegment(flashes.sum().toFloat(), gradeCounts.sum(), R.color.sector_color, flashes.sum()))
      flashesLayout.addView(createBarSegment(ascents.sum().toFloat(), gradeCounts.sum(), R.color.colorAccent, ascents.sum()))
    }
    // Blank row with grade -1, so it gets no click listener; it separates the summary from the
    // per-grade rows.
    createGradeRow(graphLayout, -1, "")
    // Highest grade index first; a grade whose categorized tallies are all zero gets no row.
    for (i in 39 downTo 0) {
      if (ascents[i] != 0 || sends[i] != 0 || flashes[i] != 0 || redpoints[i] != 0) {
        val ascentLabel = GradeLabels(applicationContext, 3).getLabel(i)
        val (gradeLayout, flashesLayout) = createGradeRow(graphLayout, i, ascentLabel)
        gradeLayout.addView(createCountLabel(gradeCounts[i]))
        // The busiest grade's total. That grade's bar fills the whole bar area, and every other
        // grade scales against it, so it is always at least 1 here.
        val maxCount = gradeCounts.max()
        // Side spacers center the bar: half the unused width plus half the leftover of this grade's count
        val spacer1 = createBarSegment(((maxCount) - gradeCounts[i]) / 2f + (maxCount - ((maxCount) - gradeCounts[i]) / 2f * 2 - ascents[i] - flashes[i] - sends[i]) / 2f, maxCount, R.drawable.dark_grade_selector)
        // Worked case: maxCount 10 and a grade with 2 ascents, 1 flash and 1 send (count 4). Each
        // spacer is 3 units and the middle adds 0.5+0.5+2+0.5+0.5 = 4, so 3+4+3 fills the 10 units
        // with the bar centered.
        flashesLayout.addView(spacer1)
        // Sends and flashes are halved and mirrored on both sides of ascents, so the colored bar
        // is symmetric.
        flashesLayout.addView(createBarSegment(sends[i] / 2f, maxCount, R.color.region_color))
        flashesLayout.addView(createBarSegment(flashes[i] / 2f, maxCount, R.color.sector_color))
        flashesLayout.addView(createBarSegment(ascents[i].toFloat(), maxCount, R.color.colorAccent))
        flashesLayout.addView(createBarSegment(flashes[i] / 2f, maxCount, R.color.sector_color))
        flashesLayout.addView(createBarSegment(sends[i] / 2f, maxCount, R.color.region_color))
        val spacer2 = createBarSegment(((maxCount) - gradeCounts[i]) / 2f + (maxCount - ((maxCount) - gradeCounts[i]) / 2f * 2 - ascents[i] - flashes[i] - sends[i]) / 2f, maxCount, R.drawable.dark_grade_selector)
        flashesLayout.addView(spacer2)
      }
    }
    val statsLayout = findViewById<LinearLayout>(R.id.ascent_stats)
    statsLayout.removeAllViews()
    // Same order and skip rule as the graph loop, so each stats row lines up with a bar row.
    for (i in 39 downTo 0) {
      if (ascents[i] != 0 || sends[i] != 0 || flashes[i] != 0 || redpoints[i] != 0) {
        val ascentLabel = GradeLabels(applicationContext, 3).getLabel(i)
        val (_, flashesLayout) = createGradeRow(statsLayout, i, ascentLabel)
        flashesLayout.addView(createStatsRow(sends[i], R.color.region_color))
        flashesLayout.addView(createStatsRow(flashes[i], R.color.sector_color))
        flashesLayout.addView(createStatsRow(ascents[i], R.color.colorAccent))
      }
    }
  }

  private fun showFilterDialog() {
    val dialogBuilder = MaterialDialog.Builder(this)
    dialogBuilder.title(R.string.filter)
    dialogBuilder.positiveText(R.string.ok)
    dialogBuilder.negativeText(R.string.reset)
    dialogBuilder.customView(R.layout.stats_graph_filters_dialog, true)
    dialogBuilder.callback(object : MaterialDialog.ButtonCallback() {
      override fun onPositive(dialog: MaterialDialog) {
        val graphLayout = findViewById<LinearLayout>(R.id.ascent_graph)
        buildGraph()
        graphLayout.invalidate()
      }

      override fun onNegative(dialog: MaterialDialog) {
        // do nothing
      }
    })

    val dialog = dialogBuilder.show()
    val years = ArrayList<String>()
    years.add(getString(R.string.lifetime))
    val thisYear = Calendar.getInstance().get(Calendar.YEAR)
    // Position 0 is the lifetime entry, position 1 the current year, position 2 the year before,
    // and so on down to 1970, so a position maps straight to years[position].
    for (y in thisYear downTo 1970) {
      years.add(y.toString())
    }

    val spinner = dialog.findViewById(R.id.ascent_year_selector) as Spinner
    spinner.adapter = ArrayAdapter(this, R.layout.spinner_item, years)
    // Restores the last chosen entry, since selectedSpinnerPosition outlives each dialog.
    spinner.setSelection(selectedSpinnerPosition)
    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Selecting a year only updates filterClause and the title; the graph is rebuilt when the
        // dialog's onPositive callback runs. The user id is escaped before it enters the clause.
        selectedSpinnerPosition = position
        filterClause = "climberid = " + DatabaseUtils.sqlEscapeString(userId) + " AND dirty != 2" + if (position > 0) {
          selectedYear = years[position].toInt()
          // Inclusive lower bound and exclusive upper bound select dates, in milliseconds, inside
          // the chosen calendar year.
          val yearStart = GregorianCalendar(selectedYear, 0, 1).timeInMillis
          // Both bounds are 1 Jan 00:00 in the device time zone, where ascent dates are stored.
          val yearEnd = GregorianCalendar(selectedYear + 1, 0, 1).timeInMillis
          " AND date < $yearEnd AND date >= $yearStart"
        }
        else {
          // An empty suffix leaves only the climber and dirty conditions, matching the clause
          // onCreate builds.
          selectedYear = -1
          ""
        }
        supportActionBar?.title = getDisplayTitle()
      }

      override fun onNothingSelected(parentView: AdapterView<*>?) {
        TODO("Not yet implemented")
      }
    }
  }

  /**
   * One cell of the stats table. A weight of .33 gives three equal columns per row, with the count
   * right-aligned in the given color.
   */
  private fun createStatsRow(count: Int, color: Int): LinearLayout {
    val statsRow = LinearLayout(this@UserStatsGraph)
    statsRow.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, .33F)
    val statsField = TextView(this@UserStatsGraph)
    statsField.layoutParams = LinearLayout.LayoutParams(dpToPx(this@UserStatsGraph, labelWidth).toInt(), WRAP_CONTENT)
    statsField.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
    statsField.textSize = dpToPx(this@UserStatsGraph, 6)
    statsField.setTextColor(ResourcesCompat.getColor(resources, color, theme))
    statsField.text = count.toString()
    statsRow.addView(statsField)
    return statsRow
  }

  /**
   * Reads selectedYear at call time, giving the title followed by either the lifetime string or
   * the year.
   */
  private fun getDisplayTitle() =
      "$graphTitle. ${if (selectedYear < 0) resources.getString(R.string.lifetime) else selectedYear}"

  private fun Context.getDensity(): Float = resources.displayMetrics.density

  //////  Shared builders and transformers
  @SuppressLint("SetTextI18n")
  private fun createCountLabel(count: Int, topMargin: Int = 3): TextView {
    // Centered count drawn with z of 10 so it sits above sibling segments. topMargin is in dp, and
    // the -2 passed by createBarSegment pulls it up inside the bar.
    val countLabel = TextView(this@UserStatsGraph)
    val parameters = MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT)
    parameters.topMargin = dpToPx(this@UserStatsGraph, topMargin).toInt()
    countLabel.textAlignment = View.TEXT_ALIGNMENT_CENTER
    countLabel.gravity = Gravity.CENTER
    countLabel.z = 10f
    countLabel.text = count.toString()
    countLabel.layoutParams = parameters
    // 18 is divided by the screen density and truncated to an Int before dpToPx converts it.
    countLabel.textSize = dpToPx(this@UserStatsGraph, ((18 / getDensity()).toInt()))
    countLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.white_transparent_color, theme))
    return countLabel
  }

  fun createBarSegment(value: Float, maxValue: Int, fillColor: Int, labelCount: Int = -1): LinearLayout {
    val barSegment = LinearLayout(this@UserStatsGraph)
    // Width is the bar area (graphWidth minus the label column) times value/maxValue; for example,
    // a 300-pixel area with value 3 and maxValue 10 gives 90 pixels. Callers pass a positive
    // maxValue, because rows are built only when counts are nonzero.
    val parameters = MarginLayoutParams(
        ((graphWidth - dpToPx(this@UserStatsGraph, labelWidth)) * (value / maxValue)).toInt(),
        dpToPx(this@UserStatsGraph, 20).toInt())
    parameters.topMargin = dpToPx(this@UserStatsGraph, 5).toInt()
    barSegment.layoutParams = parameters
    barSegment.setBackground(ResourcesCompat.getDrawable(resources, fillColor, theme))
    // The default labelCount of -1 adds no label, so only summary segments show their counts.
    if (labelCount > -1) {
      barSegment.addView(createCountLabel(labelCount, -2))
    }
    return barSegment
  }

  fun createGradeRow(container: LinearLayout, grade: Int, gradeString: String): Pair<FrameLayout, LinearLayout> {
    // Builds a row with a fixed label column holding gradeString, then a FrameLayout spanning the
    // rest of graphWidth with a LinearLayout inside for bar segments. The row is added to
    // container, and the frame (for overlays such as the count label) and the inner layout are
    // returned.
    val headerBar = LinearLayout(this@UserStatsGraph)
    val parameters = MarginLayoutParams(graphWidth, dpToPx(this@UserStatsGraph, 30).toInt())
    parameters.topMargin = dpToPx(this@UserStatsGraph, 10).toInt()
    headerBar.layoutParams = parameters
    headerBar.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.grade_selector, theme))
    val headerLabel = TextView(this@UserStatsGraph)
    val parameters2 = MarginLayoutParams(dpToPx(this@UserStatsGraph, labelWidth).toInt(), WRAP_CONTENT)
    headerLabel.text = gradeString
    headerLabel.layoutParams = parameters2
    headerLabel.textSize = dpToPx(this@UserStatsGraph, ((20 / getDensity()).toInt()))
    headerLabel.setTextColor(ResourcesCompat.getColor(resources, R.color.white_color, theme))
    headerBar.addView(headerLabel)
    val emptyFrame = FrameLayout(this@UserStatsGraph)
    emptyFrame.layoutParams = MarginLayoutParams(graphWidth - dpToPx(this@UserStatsGraph, labelWidth).toInt(), dpToPx(this@UserStatsGraph, 30).toInt())
    headerBar.addView(emptyFrame)
    val barLayout = LinearLayout(this@UserStatsGraph)
    barLayout.layoutParams = MarginLayoutParams(MATCH_PARENT, MATCH_PARENT)
    emptyFrame.addView(barLayout)
    container.addView(headerBar)
    // Only real grades are clickable. The lambda reads userId, the display title and selectedYear
    // when tapped, so a later filter change carries through.
    if (grade > -1) {
      headerBar.setOnClickListener {
        val intent = Intent(this, ACAscentsSublist::class.java)
        intent.putExtra("userid", userId)
        intent.putExtra("title", getDisplayTitle())
        intent.putExtra("grade", grade)
        intent.putExtra("selected_year", selectedYear)
        startActivity(intent)
      }
    }
    return Pair(emptyFrame, barLayout)
  }

  /// Activity Overrides
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    Log.i("Got", "Swype")
    // Rightward swipe check: on release, if rightward travel exceeds vertical travel and is over
    // 200 pixels, the activity goes back. For example, down at x 100 and up at x 350 with 40
    // pixels of vertical drift qualifies.
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x
        downY = event.y
      }

      MotionEvent.ACTION_UP -> {
        upX = event.x
        upY = event.y

        if (upX - downX > abs(downY - upY)) {
          if (upX - downX > 200) {
            Log.i("Got", "Left!!")
            onBackPressed()
            downX = 0f
            upX = 0f
            downY = 0f
            upY = 0f
          }
        }
      }
    }
    // Every event still reaches super, so taps and scrolling work alongside the swipe check.
    return super.dispatchTouchEvent(event)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_stats_graph)
    val graphLayout = findViewById<LinearLayout>(R.id.ascent_graph)
    graphLayout.removeAllViews()

    // Both extras are required; a missing one throws at the !!.
    userId = intent.getStringExtra("userid")!!
    graphTitle = intent.getStringExtra("title")!!
    supportActionBar?.title = getDisplayTitle()
    // Default lifetime filter: all of this climber's rows with dirty not equal to 2, with the id
    // escaped as an SQL literal.
    filterClause = "climberid = " + DatabaseUtils.sqlEscapeString(userId) + " AND dirty != 2"
    density = getDensity()
    // buildGraph needs the container's real width. If layout has not happened yet, the build waits
    // for the first layout change.
    if (graphLayout.isLaidOut && !graphLayout.isLayoutRequested) {
      graphWidth = graphLayout.width
      buildGraph()
    }
    else {
      graphLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
          // Removing the listener first makes buildGraph run once from here, rather than on every
          // later layout pass.
          view.removeOnLayoutChangeListener(this)
          graphWidth = graphLayout.width
          buildGraph()
        }
      })
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    // Adds the filter item; returning true shows the menu.
    menuInflater.inflate(R.menu.stats_graph_options_menu, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Respond to the action bar's Up/Home button
    return when (item.itemId) {
      R.id.graph_filter -> {
        showFilterDialog()
        true
      }
      android.R.id.home -> {
        super.onBackPressed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
