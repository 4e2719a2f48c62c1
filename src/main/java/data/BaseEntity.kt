package data

/**
 * The base of the backend's response entities.
 */
open class BaseEntity
