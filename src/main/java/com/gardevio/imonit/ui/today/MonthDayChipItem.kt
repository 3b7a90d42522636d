package com.gardevio.imonit.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// 월간 반복 날짜 칩: 선택 여부는 FilterChip(selected) 로 표시한다.
private class MonthDayChipItem(
    private val items: List<Int>,
    private val monthDayDelegate: MutableState<Int?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 hold the scope's change state; when the caller left them unset, the composer is
        // asked.
        if (changed and 0x6 == 0) {
            dirty =
                changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Same for index, under bits 0x30.
        if (changed and 0x30 == 0) {
            dirty =
                dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs unless the flags show nothing changed; otherwise the group is skipped.
        if (composer.shouldExecute(dirty and 0x93 != 0x92,
                dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must lie within items.
            val day = items[index]
            composer.startReplaceGroup(1905789271)
            sourceInformation(composer, "C*166@7256L16,164@7152L205:AddTaskSheet.kt#n00ytu")
            // A null state matches no day, so no chip shows as selected.
            val selected = monthDayDelegate.value == day
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):AddTaskSheet.kt#9igjgp")
            val dayChanged = composer.changed(day)
            var remembered: Any? = composer.rememberedValue()
            // Rebuild the click callback when day changes so it toggles the current day; Empty
            // marks the first pass.
            if (dayChanged || remembered === Composer.Empty) {
                remembered =
                    {
                        monthDayDelegate.value = if (monthDayDelegate.value == day) null else day;
                        Unit
                    }
                composer.updateRememberedValue(remembered)
            }
            val onMonthDayClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            FilterChip(selected,
                onMonthDayClick,
                `ComposableSingletons$AddTaskSheetKt`.`lambda$757988076`,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                composer,
                384,
                0,
                4088)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
