package com.brivoto.vpn.clash

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivoto.vpn.R
import java.io.File

/**
 * Shows the newest file the app's disk logger wrote (filesDir/logger/logs_<yyyyMMdd>_<n>.csv),
 * one row per line.
 */
class LogsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logs)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.clash_logs_title)

        val lines = newestLogFile()?.readText()?.lines()?.dropLastWhile { it.isEmpty() }.orEmpty()
        findViewById<RecyclerView>(R.id.logs_list).run {
            layoutManager = LinearLayoutManager(this@LogsActivity)
            adapter = LinesAdapter(lines)
        }
        findViewById<TextView>(R.id.logs_empty).visibility =
            if (lines.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The latest day's file with the highest number, or null when nothing was logged yet.
     */
    private fun newestLogFile(): File? {
        val regex = "logs_(\\d{8})_(\\d+)\\.csv".toRegex()
        return File(filesDir, "logger").listFiles()
            ?.filter { it.isFile }
            ?.mapNotNull { file ->
                regex.matchEntire(file.name)?.let { Triple(it.groupValues[1], it.groupValues[2].toLong(), file) }
            }
            ?.maxWithOrNull(compareBy({ it.first }, { it.second }))
            ?.third
    }

    private class LinesAdapter(private val lines: List<String>) : RecyclerView.Adapter<LinesAdapter.Holder>() {
        class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

        override fun getItemCount() = lines.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                typeface = Typeface.MONOSPACE
                textSize = 12f
            })
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.text.text = lines[position]
        }
    }
}
