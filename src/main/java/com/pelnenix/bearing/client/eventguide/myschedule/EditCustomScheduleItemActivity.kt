package com.pelnenix.bearing.client.eventguide.myschedule

import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemFragment
import com.pelnenix.bearing.widget.BaseToolbarActivity

/**
 * EditCustomScheduleItemActivity is simple instantiates @EditCustomScheduleItemFragment and exposes the option to
 * go up to the previous activity on stack which has a back button enabled (see @showUpButton())
 */
class EditCustomScheduleItemActivity : BaseToolbarActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        savedInstanceState ?: showMyScheduleAddFragment() //savedInstanceState null - activity being created
    }

    override fun specifyContentViewId(): Int = R.layout.view_simple_toolbar

    private fun showMyScheduleAddFragment() {
        // A finishing activity should not commit a transaction, which could fail or show a
        // fragment that is never seen.
        if (!isFinishing) {
            val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
            val fragment = EditCustomScheduleItemFragment()
            // The launching intent's extras are passed straight through as the fragment's
            // arguments.
            fragment.arguments = intent.extras
            ft.replace(R.id.container, fragment)
            ft.commit()
            showUpButton()
        }
    }
}
