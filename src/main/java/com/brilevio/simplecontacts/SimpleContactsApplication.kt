/*
 * Creates one ContactRepository per process. It wires the repository to the database DAO, a photo
 * store and a phone-contact store, each built with this application as its context.
 */
package com.brilevio.simplecontacts

import android.app.Application
import com.brilevio.simplecontacts.data.ContactRepository
import com.brilevio.simplecontacts.data.local.AppDatabase
import com.brilevio.simplecontacts.data.phone.PhoneContactStore
import com.brilevio.simplecontacts.data.photo.ContactPhotoStore

/**
 * App-scope singletons. The repository is created once here and shared
 * across the app.
 */
class SimpleContactsApplication : Application() {
    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException. Other
     * code can read it but not reassign it.
     */
    lateinit var repository: ContactRepository
        private set

    override fun onCreate() {
        super.onCreate()
        repository = ContactRepository(
            context = this,
            dao = AppDatabase.get(this).appContactDao(),
            photoStore = ContactPhotoStore(this),
            phoneStore = PhoneContactStore(this),
        )
    }
}
