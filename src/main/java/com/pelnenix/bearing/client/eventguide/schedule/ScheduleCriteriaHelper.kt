/*
 * Assembles the pieces of a content-provider query for a schedule list: the list URI, a selection
 * string with its arguments, and a fixed sort order. Callers set optional criteria on Builder, and
 * build() passes each criterion that is present through ParamBuilder. ParamBuilder appends that
 * criterion's SQL clause and its arguments, joining it to earlier clauses with AND. The finished
 * helper reports null arguments when no clause was produced. It computes the URI lazily from the
 * builder, so listName must be set before listUri is first read.
 */
package com.pelnenix.bearing.client.eventguide.schedule

import android.net.Uri
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.ScheduleItemInvitee
import com.pelnenix.bearing.client.model.TimeZoneDisplay
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.util.CCLogger

/**
 * The constructor is private, so instances come only from Builder.build(). The lazy listUri keeps
 * a reference to the builder, so it reads the builder's state at first access, not at build time.
 */
class ScheduleCriteriaHelper private constructor(builder: ScheduleCriteriaHelper.Builder,
                                                 val selection: String,
                                                 private val rawSelectionArgs: Array<String>) {
    val listUri: Uri by lazy { builder.getListUri() }

    /**
     * Returns null when no clause was produced, so no arguments are passed without placeholders.
     */
    val selectionArgs: Array<String>?
        get() = if (selection.length == 0) null else rawSelectionArgs

    /**
     * Unlike listUri, this is evaluated once, when the object is constructed.
     */
    val sortOrder = builder.getSortOrder()

    class Builder {
        private var listName: String? = null
        private var dateValue: String? = null
        private var searchTerm: String? = null
        private var selectedEvent: Event? = null
        private var scheduleFilter: ScheduleFilter? = null
        private var ignoreState: ScheduleItemInvitee.State? = null
        private var userIdent: String? = null
        private var startTimeBefore: String? = null
        private var startTimeAfter: String? = null
        private var endTimeBefore: String? = null
        private var endTimeAfter: String? = null

        fun build(): ScheduleCriteriaHelper {
            val paramBuilder = ParamBuilder()

            // A date clause needs both a date and an explicit event. With a date but no event, the
            // date still becomes a URI path segment in getListUri, but it adds no selection
            // clause.
            if (!dateValue.isNullOrEmpty() && null != selectedEvent) {
                paramBuilder.stepIf(dateValue!!.length > 0) { builder, list -> buildDateValueQuery(builder, list) }
            }
            if (!searchTerm.isNullOrEmpty()) {
                paramBuilder.stepIf(searchTerm!!.length > 0) { builder, list -> buildSearchTermQuery(builder, list) }
            }
            // A filter that reports no active filter adds nothing, so it cannot leave an empty
            // clause behind.
            if (null != scheduleFilter && scheduleFilter!!.hasFilter()) {
                paramBuilder.stepIf(scheduleFilter != null) { builder, list -> scheduleFilter?.buildFilterQuery(builder, list) }
            }
            if (null != ignoreState) {
                paramBuilder.stepIf(ignoreState != null) { builder, list -> buildIgnoreStateQuery(builder, list) }
            }
            if (!userIdent.isNullOrEmpty()) {
                paramBuilder.stepIf(userIdent!!.length > 0) { builder, list ->
                    builder.append(getUserFilterCriteria())
                    list.add(userIdent!!)
                }
            }
            if (startTimeBefore != null) {
                paramBuilder.stepIf(startTimeBefore != null) { builder, list ->
                    builder.append("start_datetime < ?")
                    list.add(startTimeBefore!!)
                }
            }
            if (startTimeAfter != null) {
                paramBuilder.stepIf(startTimeAfter != null) { builder, list ->
                    builder.append("start_datetime > ?")
                    list.add(startTimeAfter!!)
                }
            }
            if (endTimeBefore != null) {
                paramBuilder.stepIf(endTimeBefore != null) { builder, list ->
                    builder.append("end_datetime < ?")
                    list.add(endTimeBefore!!)
                }
            }
            if (endTimeAfter != null) {
                paramBuilder.stepIf(endTimeAfter != null) { builder, list ->
                    builder.append("end_datetime > ?")
                    list.add(endTimeAfter!!)
                }
            }

            // For example, with searchTerm "a" and startTimeBefore "t", the selection is "(name
            // LIKE ? OR description LIKE ?) AND (start_datetime < ?)" and the arguments are
            // ["%a%", "%a%", "t"].
            return ScheduleCriteriaHelper(this, paramBuilder.selectionBuilder.toString(), paramBuilder.selectionArgsList.toTypedArray())
        }

        // Uses the builder's event if one was set, and otherwise Event.getSelectedEvent(). A
        // non-empty dateValue is added as an extra path segment after the list name.
        internal fun getListUri(): Uri {
            val event = if (selectedEvent != null) selectedEvent else Event.getSelectedEvent()
            if (listName == null) {
                throw IllegalArgumentException("listName must be set")
            }
            val builder = EventContentProvider.buildListUri(event, listName!!)
            if (!dateValue.isNullOrEmpty()) {
                builder.appendPath(dateValue)
            }
            return builder.build()
        }

        fun listName(listName: String): Builder {
            this.listName = listName
            return this
        }

        fun dateValue(dateValue: String?): Builder {
            this.dateValue = dateValue
            return this
        }

        fun searchTerm(searchTerm: String?): Builder {
            this.searchTerm = searchTerm
            return this
        }

        fun selectedEvent(selectedEvent: Event?): Builder {
            this.selectedEvent = selectedEvent
            return this
        }

        fun scheduleFilter(scheduleFilter: ScheduleFilter?): Builder {
            this.scheduleFilter = scheduleFilter
            return this
        }

        fun ignoreState(ignoreState: ScheduleItemInvitee.State): Builder {
            this.ignoreState = ignoreState
            return this
        }

        fun onlyLoggedInUser(userIdent: String?): Builder {
            this.userIdent = userIdent
            return this
        }

        fun startTimeBefore(startTimeBefore: String?): Builder {
            this.startTimeBefore = startTimeBefore
            return this
        }

        fun startTimeAfter(startTimeAfter: String?): Builder {
            this.startTimeAfter = startTimeAfter
            return this
        }

        fun endTimeBefore(endTimeBefore: String?): Builder {
            this.endTimeBefore = endTimeBefore
            return this
        }

        fun endTimeAfter(endTimeAfter: String?): Builder {
            this.endTimeAfter = endTimeAfter
            return this
        }

        // Picks one of three clauses. The localized before-event and after-event labels each map
        // to an expression from the time-zone strategy that takes no arguments. Any other value
        // becomes an equality test with dateValue as its single argument.
        private fun buildDateValueQuery(builder: StringBuilder, list: MutableList<String>) {
            val dateArgs = ArrayList<String?>()
            requireNotNull(selectedEvent) { "selectedEvent is required to be not null" }
            val timeZoneStrategy = TimeZoneDisplay.getTimeZoneStrategy(selectedEvent!!)
            requireNotNull(dateValue) { "dateValue is required to be not null" }

            var dateArg: String
            val statement: String
            val context = ApplicationDelegate.getContext()
            // The dateValue is compared against resource strings, so the displayed labels act as
            // markers for the before-event and after-event cases.
            if (dateValue == context.resources.getString(R.string.schedule_schedule_before_event)) {
                dateArg = timeZoneStrategy.getBeforeEventExpression()
                statement = dateArg
            } else {
                val context = ApplicationDelegate.getContext()
                if (dateValue == context.resources.getString(R.string.schedule_schedule_after_event)) {
                    dateArg = timeZoneStrategy.getAfterEventExpression()
                    statement = dateArg
                } else {
                    dateArgs.add(dateValue)
                    dateArg = timeZoneStrategy.getDateComparisonExpression()
                    statement = "$dateArg = ?"
                }
            }

            builder.append(statement)
            list.addAll(dateArgs.filterNotNull())
        }

        private fun buildSearchTermQuery(builder: StringBuilder, list: MutableList<String>) {
            // The term is wrapped in % on both sides to match substrings. It is added twice
            // because the clause has two placeholders.
            builder.append("name LIKE ? OR description LIKE ?")
            list.add("%$searchTerm%")
            list.add("%$searchTerm%")
        }

        private fun buildIgnoreStateQuery(builder: StringBuilder, list: MutableList<String>) {
            // ifnull turns a NULL state into '', so rows with no invitation state still pass the
            // != test; without it, the comparison would give NULL and drop those rows.
            builder.append("ifnull(my_invitation_state, '') != ?")
            ignoreState?.value()?.let { list.add(it) }
        }

        internal fun getSortOrder(): String {
            // Sorts by start time, then breaks ties by name, ignoring case.
            return "start_datetime, name COLLATE NOCASE ASC"
        }

        // The temp buffers hold one step's output at a time and are cleared after every step, so
        // no clause or argument carries over into the next step.
        class ParamBuilder {
            val selectionBuilder = StringBuilder()
            val selectionArgsList: MutableList<String> = ArrayList()
            val tempBuilder = StringBuilder()
            val tempArgsList: MutableList<String> = ArrayList()

            // Runs the step into the temp buffers and ANDs its clause onto the selection
            inline fun stepIf(condition: Boolean, stepFunction: (StringBuilder, MutableList<String>) -> Unit): ParamBuilder {
                if (condition) {
                    stepFunction(tempBuilder, tempArgsList)
                    // A step that writes no clause is logged and thrown away, together with any
                    // arguments it added. This keeps the number of placeholders equal to the
                    // number of arguments.
                    if (tempBuilder.isEmpty()) {
                        CCLogger.error("ScheduleCriteriaHelper.Builder.ParamBuilder", "stepIf", "Selection builder wasn't used when step check passed")
                        tempBuilder.setLength(0)
                        tempArgsList.clear()
                    } else {
                        val hasPrevious = selectionBuilder.isNotEmpty()
                        if (hasPrevious) {
                            // group the existing clauses so an OR in them doesn't bind across the AND
                            selectionBuilder.insert(0, "(").append(")")
                            // After wrapping, the new clause is opened in its own parentheses.
                            // Each later step wraps everything before it again, so the nesting
                            // grows one level per added clause.
                            selectionBuilder.append(" AND (")
                        }

                        selectionBuilder.append(tempBuilder)
                        if (hasPrevious) {
                            selectionBuilder.append(")")
                        }

                        // Arguments are appended in the same order as their clauses, so each ?
                        // lines up with its value by position.
                        selectionArgsList.addAll(tempArgsList)
                        tempBuilder.setLength(0)
                        tempArgsList.clear()
                    }
                }
                return this
            }
        }
    }

    companion object {
        @JvmStatic
        fun getUserFilterCriteria(): String {
            return "ifnull(my_invitation_ident, '') = ? OR (" +
                    "my_invitation_ident IS NULL AND " +
                    "activity_oid IS NOT NULL)"
        }
    }
}
