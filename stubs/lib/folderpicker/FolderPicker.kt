// Stand-in for lib.folderpicker.FolderPicker, a library that no registry reached here serves. It
// opens at the external storage folder and lists its subfolders; a tap opens one, "Select" answers
// RESULT_OK with the shown folder's absolute path in the "data" extra, and back cancels.
package lib.folderpicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

class FolderPicker : Activity() {
    private lateinit var folder: File
    private lateinit var path: TextView
    private lateinit var subfolders: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        path = TextView(this)
        subfolders = ListView(this)
        val select = Button(this)
        select.text = "Select"
        select.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("data", folder.absolutePath))
            finish()
        }
        subfolders.setOnItemClickListener { parent, _, position, _ ->
            open(File(folder, parent.getItemAtPosition(position) as String))
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(path)
        layout.addView(select)
        layout.addView(subfolders)
        setContentView(layout)
        open(Environment.getExternalStorageDirectory())
    }

    private fun open(shown: File) {
        folder = shown
        path.text = shown.absolutePath
        val names = shown.listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted()
        subfolders.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names.orEmpty())
    }
}
