// Stand-in for greenDAO's DbUtils.executeSqlScript, taking the app's database holder
// (SQLiteDatabaseHolder) instead of greenDAO's database type. The migration scripts are read as
// plain SQL text from the APK's assets.
package de.greenrobot.dao

import android.content.Context
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder
import java.io.IOException

/**
 * Runs every statement of the SQL script at [assetPath] (statements end with ";" at the end of a
 * line; "--" comment lines are skipped) and returns how many were run.
 */
@Throws(IOException::class)
fun executeSqlScript(context: Context, db: SQLiteDatabaseHolder, assetPath: String): Int {
    val script = context.assets.open(assetPath).use { it.readBytes().toString(Charsets.UTF_8) }
    var count = 0
    val statement = StringBuilder()
    // Statements run one by one outside any transaction, while greenDAO's three-argument
    // executeSqlScript runs the whole script in one transaction.
    for (line in script.lineSequence()) {
        val trimmed = line.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("--")) continue
        statement.append(line).append('\n')
        if (trimmed.endsWith(";")) {
            db.execSQL(statement.toString().trim())
            statement.setLength(0)
            count++
        }
    }
    if (statement.isNotBlank()) {
        db.execSQL(statement.toString().trim())
        count++
    }
    return count
}
