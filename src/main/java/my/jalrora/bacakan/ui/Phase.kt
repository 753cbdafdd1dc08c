/*
 * Three plain enum constants, Ink, Reading and NotFound, with no behavior.
 */
package my.jalrora.bacakan.ui

enum class Phase { Ink, Reading, NotFound }
