package com.fenvolio.app.vivid.viewmodel

/**
 * Перечисление для кодирования результатов работы различных процедур.
 */
enum class LoadStatusData {
    /**
     * Declaration order fixes ordinal(); reordering changes those values.
     */
    NOT_NETWORK,
    WAITING,
    EMPTY,
    SUCCESS,
    SERVER_ERROR
}
