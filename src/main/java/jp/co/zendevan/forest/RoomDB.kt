/*
 * Defines the local Room store for visitor records: the Visitor table, its DAO and a single
 * process-wide database opened through getInstance. Callers get the database, call VisitorDao()
 * and run the queries directly. Main-thread queries are allowed, so these calls may run on the UI
 * thread.
 */
package jp.co.zendevan.forest

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Update

class RoomDB {
    /**
     * With autoGenerate, inserting a Visitor whose _id is 0 lets Room assign the next id. Update
     * and delete match rows by _id.
     */
    @Entity(tableName = "visitor")
    data class Visitor(
        @PrimaryKey(autoGenerate = true) val _id: Long,
        @ColumnInfo(name = "loginID") val loginID: String,
        @ColumnInfo(name = "eventID") val eventID: String,
        @ColumnInfo(name = "dateTime") val dateTime: String,
        @ColumnInfo(name = "qrcode") val qrcode: String,
        @ColumnInfo(name = "state") var state: Int,
        @ColumnInfo(name = "createdAt") var createdAt: Long
    )

    @Dao
    interface VisitorDao {
        @Query("SELECT * FROM visitor")
        fun getAll(): List<Visitor>

        /**
         * Matches against the eventID column, not dateTime, using LIKE, so % and _ in the argument
         * act as wildcards.
         */
        @Query("SELECT * FROM visitor WHERE eventID LIKE :date")
        fun getSpecifyDate(date: String): List<Visitor>

        @Insert
        fun insert(visitor: Visitor)

        @Update
        fun update(visitor: Visitor)

        @Query("DELETE FROM visitor")
        fun deleteTable()

        @Delete
        fun delete(visitor: Visitor)

        @Query("SELECT count(*) FROM visitor")
        fun count(): Long
    }

    @Database(entities = [Visitor::class], version = 1, exportSchema = false)
    abstract class VisitorDatabase : RoomDatabase() {
        abstract fun VisitorDao(): VisitorDao

        companion object {
            private var INSTANCE: VisitorDatabase? = null
            private val lock = Any()

            fun getInstance(context: Context):VisitorDatabase {

                // The lock ensures that concurrent first calls build only one database. Using the
                // application context keeps the database from holding on to an activity.
                synchronized(lock) {
                    if (INSTANCE == null) {
                        INSTANCE = Room.databaseBuilder(context.applicationContext,
                            VisitorDatabase::class.java, "Visitor.db")
                            .allowMainThreadQueries()
                            .build()
                    }
                    return INSTANCE!!
                }
            }
        }
    }
}
