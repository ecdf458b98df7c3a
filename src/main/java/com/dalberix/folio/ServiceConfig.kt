/*
 * Holds the service site address and the API base built on it.
 */
package com.dalberix.folio

object ServiceConfig {
    const val SITE_URL = "https://reader-service.example"

    const val BASE_URL = "$SITE_URL/api/v1"
}
