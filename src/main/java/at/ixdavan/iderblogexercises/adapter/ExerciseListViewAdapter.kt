/*
 * Shows a list of exercise Items as inflated exercise_list_item rows, each with the item's name
 * and description in two TextViews. getCount and getView read the list passed to the constructor
 * directly.
 */
package at.ixdavan.iderblogexercises.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import at.ixdavan.iderblogexercises.R
import at.ixdavan.iderblogexercises.services.model.exercise.Item

class ExerciseListViewAdapter(private val activity: Activity, private val exerciseList: ArrayList<Item>) : ArrayAdapter<Item>(activity, R.layout.exercise_list_item, exerciseList) {
    override fun getCount(): Int {
        return exerciseList.size
    }

    /**
     * The row position serves as the id, so ids follow list order rather than the items
     * themselves.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inflates a new row on each call and fills it from the Item at that position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.exercise_list_item, parent, false)
        val exerciseTitle = rowView.findViewById<TextView>(R.id.exerciseTitle)
        val exerciseDescription = rowView.findViewById<TextView>(R.id.exerciseDescription)

        exerciseTitle.text = exerciseList[position].name
        exerciseDescription.text = exerciseList[position].description

        return rowView
    }
}
