package net.torbevan.api.responses.base

/**
 * Defaults mean success, so a response lacking these fields reads as ok.
 */
abstract class BaseResponse {

    /** false on server error */
    var ok = true

    /** if not null, then a server error occurred */
    var error: String? = null
}
