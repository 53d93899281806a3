/*
 * Declares the two task priority levels, High and Normal.
 */
package com.example.breton.publicationxmlparser.cpuIntensiveTaskManager

enum class TaskPriority {
    High,
    Normal
}
