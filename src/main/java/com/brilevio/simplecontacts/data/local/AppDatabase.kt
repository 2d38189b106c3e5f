package com.brilevio.simplecontacts.data.local

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** A contact of the app's own store; photoPath is a file kept by ContactPhotoStore. */
@Entity(tableName = "app_contacts")
data class AppContactEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String?,
    val email: String?,
    val notes: String?,
    val photoPath: String?,
    val favorite: Boolean = false,
)

/** A contact the user opened, by ContactRef.stableKey, for the Recent tab. */
@Entity(tableName = "recent_contacts")
data class RecentContactEntity(
    @PrimaryKey val contactKey: String,
    val openedAt: Long,
)

@Dao
interface AppContactDao {
    @Query("SELECT * FROM app_contacts")
    fun observeAll(): Flow<List<AppContactEntity>>

    @Query("SELECT * FROM app_contacts")
    suspend fun getAll(): List<AppContactEntity>

    @Query("SELECT * FROM app_contacts WHERE id = :id")
    suspend fun get(id: Long): AppContactEntity?

    @Insert
    suspend fun insert(contact: AppContactEntity): Long

    @Update
    suspend fun update(contact: AppContactEntity)

    @Query("UPDATE app_contacts SET favorite = :favorite WHERE id = :id")
    suspend fun setFavorite(id: Long, favorite: Boolean)

    @Query("DELETE FROM app_contacts WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT contactKey FROM recent_contacts ORDER BY openedAt DESC")
    fun observeRecentKeys(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun recordOpened(recent: RecentContactEntity)
}

@Database(entities = [AppContactEntity::class, RecentContactEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appContactDao(): AppContactDao

    companion object {
        private var instance: AppDatabase? = null
        private var owner: Context? = null

        /**
         * One database per process. It is kept per application, so a new application (as each
         * Robolectric test makes in the same JVM) opens its own.
         */
        fun get(context: Context): AppDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { owner === app }
                ?: Room.databaseBuilder(app, AppDatabase::class.java, "contacts.db").build()
                    .also { instance = it; owner = app }
        }
    }
}
