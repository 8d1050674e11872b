package com.kakao.ad.common.json

// The payload Gson writes: field names are the JSON keys, and null fields are left out.

class Tracker(
        var track_id: String? = null,
        var ad_id: String? = null,
        var event_code: String? = null,
        var site: Site? = null,
        var sdk: Sdk? = null,
        var device: Device? = null,
        var params: Event? = null,
        var page: Page? = null
)

class Site(var identifier: String? = null, var app_version: String? = null)

class Sdk(var type: String? = null, var version: String? = null)

class Device(var dnt: String? = null, var carrier: String? = null, var network: String? = null)

class Page(var ref_url: String? = null)

/**
 * Event has no fields, so AppInstall and AppLaunch go out as "params":{}.
 */
open class Event

class AppInstall : Event()

class AppLaunch : Event()

/**
 * These names become the params keys, as order_id and product_id.
 */
class Purchase(val order_id: String, val product_id: String) : Event()
