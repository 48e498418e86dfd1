/*
 * Error with message and HTTP status; Api uses 0 for non-HTTP failures.
 */
package com.mibevan.board

class ApiException(msg: String, val status: Int) : Exception(msg)
