/*
 * Hosts one of two picker fragments in a toolbar layout and returns the selected attendees to the
 * caller. The "type" extra selects MessageRecepientPickerFragment for MESSAGE and
 * AttendeePickerFragment for any other type. The fragment receives the same extras that the
 * companion builders put into the intent. Leaving the screen, whether by the back action or after
 * a child activity result, sets RESULT_OK with the fragment's selectedAttendees list stored under
 * "selectedAttendees".
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel.Type
import com.pelnenix.bearing.client.model.Attendee
import com.pelnenix.bearing.widget.BaseToolbarActivity

/**
 * Activity for selecting type of attendees picker. Currently supports general attendee picker and
 * message recepients picker.
 */
class AttendeePickerActivity : BaseToolbarActivity() {

    @SuppressLint("DefaultLocale")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        val bundle = intent.extras
        // The extra must name a Type constant in any letter case; buildAttendeePickerBundle writes
        // the constant's name, so a value such as "MESSAGE" round-trips.
        val type: Type = Type.valueOf((bundle?.getString("type") ?: "").uppercase())
        val fragment: Fragment = if (type == Type.MESSAGE) MessageRecepientPickerFragment() else AttendeePickerFragment()

        // After recreation the fragment manager restores the earlier fragment by itself, so adding
        // it again would stack a duplicate; in that case the fragment created above goes unused.
        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragment.arguments = intent.extras
            fragmentTransaction.replace(R.id.container, fragment)
            fragmentTransaction.commit()
        }

        showUpButton()
    }

    override fun specifyContentViewId(): Int {
        return R.layout.view_simple_toolbar
    }

    /**
     * Returning true lets the menu be displayed, although nothing is inflated into it here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onBackPressed() {
        // If no fragment sits in the container, the result carries a null list under the key.
        val fragment: AttendeePickerFragment? = supportFragmentManager.findFragmentById(R.id.container) as AttendeePickerFragment?
        val result = Intent().putParcelableArrayListExtra("selectedAttendees", fragment?.selectedAttendees)
        // The result is set before super.onBackPressed finishes the activity, so it is in place
        // when the caller receives it.
        setResult(Activity.RESULT_OK, result)

        super.onBackPressed()
        // Replaces the default exit animation with a slide out to the right.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A child result with request code 901 and result code 902 closes the picker the same way
        // the back action does, so the selection is still returned.
        if (requestCode == 901 && resultCode == 902) {
            this.onBackPressed()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        /**
         * onCreate reads the "type" key written here; immutable attendees are stored as an array
         * and selected ones as a list.
         */
        fun buildAttendeePickerBundle(type: Type,
                                      immutableAttendees: Array<Attendee>,
                                      selectedAttendees: ArrayList<Attendee>): Bundle {
            val bundle = Bundle()
            bundle.putParcelableArray("immutableAttendees", immutableAttendees)
            bundle.putParcelableArrayList("selectedAttendees", selectedAttendees)
            bundle.putString("type", type.toString())
            return bundle
        }

        /**
         * Build Intent for this activity with immutable attendees and selected attendees.
         * @param immutableAttendees the attendees that cannot be deselected.
         * @param selectedAttendees the currently selected attendees in the picker.
         */
        fun buildAttendeePickerIntent(context: Context,
                                      type: Type,
                                      immutableAttendees: Array<Attendee>,
                                      selectedAttendees: ArrayList<Attendee>): Intent {
            val bundle = buildAttendeePickerBundle(type, immutableAttendees, selectedAttendees)
            return buildAttendeePickerIntent(context, bundle)
        }

        /**
         * Lets a caller supply a prebuilt bundle, such as one from buildAttendeePickerBundle.
         */
        fun buildAttendeePickerIntent(context: Context, extras: Bundle): Intent {
            return Intent(context, AttendeePickerActivity::class.java)
                    .putExtras(extras)
        }
    }
}
