/*
 * Reads the actions XML resource named by the app's manifest meta-data and collects the name
 * attribute of each entity inside the entity set whose entitySetId is featureParamEntitySet. The
 * list is built once, when the object is constructed from the given context. When the meta-data
 * key is absent the list is empty. Parse and IO errors are logged, and the names gathered before
 * the error are kept.
 */
package com.quavaren.wallaby.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ActionsExtractor(context: Context) {
    companion object {
        private const val TAG = "ActionsExtractor"
        private const val GOOGLE_ACTIONS_META_DATA_KEY = "com.google.android.actions"
        private const val ENTITY_SET = "entity-set"
        private const val ENTITY_SET_ATTR = "entitySetId"
        private const val FEATURE_PARAM_ENTITY_SET = "featureParamEntitySet"
        private const val ENTITY = "entity"
    }

    val actions: List<String> = run {
        val actionsResId =
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                ?.getInt(GOOGLE_ACTIONS_META_DATA_KEY) ?: 0
        if (actionsResId == 0) {
            emptyList<String>()
        } else {
            context.resources.getXml(actionsResId).run {
                var event = eventType
                val list = mutableListOf<String>()
                var inSet = false
                try {
                    while (event != XmlPullParser.END_DOCUMENT) {
                        when (event) {
                            XmlPullParser.START_TAG -> {
                                when (name) {
                                    ENTITY_SET -> {
                                        // The attribute is looked up with no namespace; a set with
                                        // any other id leaves inSet false, so its entities are
                                        // skipped.
                                        if (getAttributeValue(
                                                null,
                                                ENTITY_SET_ATTR
                                            ) == FEATURE_PARAM_ENTITY_SET
                                        ) {
                                            inSet = true
                                        }
                                    }

                                    ENTITY -> {
                                        if (inSet) {
                                            // An entity without a name attribute adds nothing.
                                            getAttributeValue(null, "name")
                                                ?.let { list.add(it) }
                                        }
                                    }
                                }
                            }

                            XmlPullParser.END_TAG -> {
                                // The loop stops at the close of the first matching set, so any
                                // later matching sets are never read.
                                if (inSet && name == ENTITY_SET) {
                                    break
                                }
                            }
                        }
                        event = next()
                    }
                } catch (e: XmlPullParserException) {
                    // The exception is only logged; the loop has ended, and the partial list still
                    // comes back below.
                    Log.d(TAG, "Exception while parsing actions", e)
                } catch (e: IOException) {
                    Log.d(TAG, "Exception while parsing actions", e)
                }
                list
            }
        }
    }
}
