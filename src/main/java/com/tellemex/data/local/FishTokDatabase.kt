/*
 * Declares the Room database with eight entity tables, its string-list converters and an accessor
 * for each DAO, and hands out one shared instance. Callers get the database through getDatabase
 * and then reach tables via the DAO accessors.
 */
package com.tellemex.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost

@Database(
    entities = [
        VideoPost::class,
        MarketplaceListing::class,
        FishMarket::class,
        LakeSpot::class,
        VideoComment::class,
        DirectMessage::class,
        FishTokNotification::class,
        UserProfile::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class FishTokDatabase : RoomDatabase() {
    abstract fun videoDao(): VideoDao
    abstract fun marketplaceDao(): MarketplaceDao
    abstract fun locationDao(): LocationDao
    abstract fun commentDao(): CommentDao
    abstract fun messageDao(): MessageDao
    abstract fun notificationDao(): NotificationDao
    abstract fun userDao(): UserDao

    companion object {
        /**
         * Volatile, so a thread reading outside the lock sees an instance fully published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: FishTokDatabase? = null

        fun getDatabase(context: Context): FishTokDatabase {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // from each building a database.
            return INSTANCE ?: synchronized(this) {
                // The application context avoids holding an Activity; destructive fallback drops
                // and recreates tables when the version changes without a migration, so stored
                // data is lost.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    FishTokDatabase::class.java,
                    "fishtok_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
