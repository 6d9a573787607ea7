/*
 * Polls a touch device once per JavaFX frame and turns its reports into synthesized JavaFX mouse
 * and scroll events. start installs an AnimationTimer that drains reports into touchReportLatest
 * and dispatches only when it differs from touchReportSent. It routes each change to the streaming
 * screen, to the scrolling handler or to the plain press/release handler. The private fields
 * (down, pressedNode, touchActive, scrolling, start and last positions) carry state across frames
 * so a release or scroll reaches the node picked at press time. Because AnimationTimer.handle runs
 * on the JavaFX application thread, the handlers fire events directly without hopping threads.
 */
package kr.co.talralix.pdfront

import javafx.animation.AnimationTimer
import javafx.animation.PauseTransition
import javafx.event.Event
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.input.PickResult
import javafx.scene.input.ScrollEvent
import javafx.util.Duration
import kotlin.math.abs

import kr.co.talralix.pdfront.nativeinterface.LJJSUSBDeviceTouch
import kr.co.talralix.pdfront.nativeinterface.TouchReport

object TouchHandler {
    private var timer: AnimationTimer? = null
    /**
     * touchReport is the read buffer, touchReportLatest holds the latest touch input report, and
     * touchReportSent is the last one processed, so only changes get dispatched.
     */
    private val touchReport = TouchReport()
    private val touchReportLatest = TouchReport()
    private val touchReportSent = TouchReport()
    /**
     * True while the last dispatched report was a press; lets handle drop a release that has no
     * press before it.
     */
    private var down = false
    private var device: LJJSUSBDeviceTouch? = null
    /**
     * Node picked when the touch went down; release and scroll events reuse it so they reach the
     * same node even if the finger has slid off it.
     */
    private var pressedNode: Node? = null
    /**
     * Set on the first press report of a touch in the scrolling path and cleared on release;
     * scrolling turns true once vertical travel from the start reaches SCROLL_START_THRESHOLD.
     */
    private var touchActive: Boolean = false
    private var scrolling: Boolean = false
    /**
     * Where the current touch began; lastTouchX/lastTouchY instead move to the position of the
     * most recent scroll event.
     */
    private var startX: Int = 0
    private var startY: Int = 0
    private var lastTouchX: Int = 0
    private var lastTouchY: Int = 0
    /**
     * Thresholds are in touch-panel units: a release within 10 of the start on both axes counts as
     * a tap, 12 units of vertical travel starts scrolling, and each further scroll event needs a
     * 2-unit move.
     */
    private val CLICK_THRESHOLD = 10
    private val SCROLL_START_THRESHOLD = 12
    private val SCROLL_MOVE_THRESHOLD = 2
    /**
     * Multiplies the per-event vertical move, so a 4-unit finger move becomes a deltaY of 20.0.
     */
    private val SCROLL_SPEED = 5.0 // Controls the scroll sensitivity
    private val CLICK_PRESS_DELAY_MS = 80.0

    /**
     * Both size getters return 0 until start has supplied a device.
     */
    fun getTouchWidth(): Int {
        return this.device?.width ?: 0
    }

    fun getTouchHeight(): Int {
        return this.device?.height ?: 0
    }

    /**
     * Calling stop first keeps a second start from leaving two timers polling the same buffers.
     */
    fun start(device: LJJSUSBDeviceTouch) {
        stop()
        TouchHandler.device = device
        timer = object : AnimationTimer() {
            override fun handle(now: Long) {
                var r: Int
                // Drain reports while the device returns 0
                do {
                    r = device.getTouchReport(touchReport)
                    // A negative result stops the timer, but this frame still runs the comparison
                    // and dispatch below with whatever touchReportLatest already holds.
                    if (r < 0) {
                        println("Failed to get touch report: $r")
                        stop()
                        break
                    }
                    // Reads returning 1 with any other report id are dropped and leave
                    // touchReportLatest unchanged.
                    if (r == 1 && touchReport.reportId == TouchReport.HID_RPT_ID_TOUCH_INPUT) {
                        touchReport.copy(touchReportLatest)
                    }
                } while (r == 0)
                // Unchanged reports, such as a finger held still, produce no event at all.
                if (!touchReportLatest.same(touchReportSent)) {
                    if (touchReportLatest.downUp == 0 && !down) { // UP event without DOWN
                        println("Ignoring UP report without prior DOWN")
                    } else {
                        down = (touchReportLatest.downUp == 1)

                        // Check if streaming is active
                        if (SharedData.streamingApp != null) {
                            // When streaming is active, bypass all other screen elements and send event directly
                            PaneAppStreamingScreen.handleTouchEvent(
                                touchReportLatest.downUp == 1,
                                touchReportLatest.x,
                                touchReportLatest.y
                            )
                        } else {
                            // Reroute touch event to PaneButtonScreen if scrolling is enabled
                            if (PaneButtonScreen.isScrollable()) {
                                handleTouchOnUiThreadWithScrolling(touchReportLatest.downUp == 1, touchReportLatest.x, touchReportLatest.y)
                            } else {
                                handleTouchOnUiThread(touchReportLatest.downUp == 1, touchReportLatest.x, touchReportLatest.y)
                            }
                        }
                    }
                }
                // Runs even when a lone UP was ignored, so that report is not reconsidered on the
                // next frame.
                touchReportLatest.copy(touchReportSent)
            }
        }
        timer?.start()
    }

    /**
     * Only the timer is cleared; device and touch state stay as they were, so start and stop may
     * each be called repeatedly.
     */
    fun stop() {
        timer?.stop()
        timer = null
    }

    /**
     * Hit test that walks children last-to-first so the topmost one wins, descends into any Parent
     * hit, and returns the deepest hit node. It returns the Parent child itself when none of its
     * children contain the point, and null when nothing visible and non-transparent does.
     */
    private fun findNodeAt(parent: Parent, sceneX: Double, sceneY: Double): Node? {
        for (child in parent.childrenUnmodifiable.reversed()) {
            if (child.isVisible && !child.isMouseTransparent) {
                val p = child.sceneToLocal(sceneX, sceneY)
                if (child.contains(p)) {
                    if (child is Parent) {
                        val inner = findNodeAt(child, sceneX, sceneY)
                        if (inner != null) return inner
                    }
                    return child
                }
            }
        }
        return null
    }

    /**
     * Builds a primary-button press or release with click count 1, primaryButtonDown following
     * downUp and the event marked as synthesized. Event.fireEvent sends it through the target's
     * dispatch chain directly, without scene picking.
     */
    private fun fireMouseEvent(target: Node, downUp: Boolean, sceneX: Double, sceneY: Double) {
        val p = target.sceneToLocal(sceneX, sceneY)
        val evtType = if (downUp) MouseEvent.MOUSE_PRESSED else MouseEvent.MOUSE_RELEASED
        val evt = MouseEvent(
            evtType,
            p.x, p.y,
            sceneX, sceneY,
            MouseButton.PRIMARY,
            1,
            false, false, false, false, downUp, false, false, true, false, false,
            PickResult(target, p.x, p.y)
        )
        Event.fireEvent(target, evt)
    }

    // Fires a scroll event at the given scene coordinates
    private fun fireScrollEvent(target: Node, sceneX: Double, sceneY: Double, deltaX: Double, deltaY: Double) {
        // The scroll is flagged as direct with a touch count of 1, and total deltas equal this
        // event's deltas, since no accumulation is kept.
        val p = target.sceneToLocal(sceneX, sceneY)
        val evt = ScrollEvent(
            ScrollEvent.SCROLL,
            p.x, p.y,
            sceneX, sceneY,
            false, false, false, false, true, false,
            deltaX, deltaY, deltaX, deltaY,
            ScrollEvent.HorizontalTextScrollUnits.NONE, 0.0,
            ScrollEvent.VerticalTextScrollUnits.NONE, 0.0,
            1,
            PickResult(target, p.x, p.y)
        )
        Event.fireEvent(target, evt)
    }

    private fun fireMouseClickedEvent(target: Node, sceneX: Double, sceneY: Double) {
        val p = target.sceneToLocal(sceneX, sceneY)
        val evt = MouseEvent(
            MouseEvent.MOUSE_CLICKED,
            p.x, p.y,
            sceneX, sceneY,
            MouseButton.PRIMARY,
            1, false, false, false, false, false, false, false, true, false, true,
            PickResult(target, p.x, p.y)
        )
        Event.fireEvent(target, evt)
    }

    /**
     * The first press report only records the start point and node; later press reports scroll
     * once vertical travel reaches 12, with horizontal delta always 0. Example: a press at y=100
     * then a report at y=113 gives |dy|=13, starts scrolling and fires deltaY (113-100)*5 = 65.0.
     * On release, a touch that never scrolled and moved at most 10 on each axis becomes press,
     * then release plus click 80 ms later.
     */
    private fun handleTouchOnUiThreadWithScrolling(downUp: Boolean, x: Int, y: Int) {
        val pane = PaneButtonScreen
        // Touch coordinates are treated as PaneButtonScreen local coordinates.
        val local = pane.localToScene(x.toDouble(), y.toDouble())
        val sceneX = local.x
        val sceneY = local.y

        if (downUp) {
            if (!touchActive) {
                touchActive = true
                scrolling = false
                startX = x
                startY = y
                lastTouchX = x
                lastTouchY = y
                pressedNode = findNodeAt(pane, sceneX, sceneY) ?: pane
                return
            }

            val dy = y - startY

            if (!scrolling) {
                // Returns without touching lastTouchX/Y, so horizontal movement alone never starts
                // a scroll.
                if (abs(dy) < SCROLL_START_THRESHOLD) return
                scrolling = true
            }

            val deltaX = x - lastTouchX
            val deltaY = y - lastTouchY

            // Only send an event if the change is significant enough
            if (abs(deltaX) >= SCROLL_MOVE_THRESHOLD || abs(deltaY) >= SCROLL_MOVE_THRESHOLD) {
                val target = pressedNode ?: findNodeAt(pane, sceneX, sceneY) ?: pane
                fireScrollEvent(target, sceneX, sceneY, 0.0, deltaY * SCROLL_SPEED)
                lastTouchX = x
                lastTouchY = y
            }
        } else {
            val target = pressedNode ?: findNodeAt(pane, sceneX, sceneY) ?: pane
            val dx = x - startX
            val dy = y - startY
            // Strict comparison: exactly 10 still counts as a tap. A vertical drift of 11 counts
            // as moved but never reached scrolling, so it fires neither a click nor a scroll.
            val moved = abs(dx) > CLICK_THRESHOLD || abs(dy) > CLICK_THRESHOLD

            if (!scrolling && !moved) {
                // The press was held back until now so taps can be told apart from scrolls.
                fireMouseEvent(target, true, sceneX, sceneY)
                // The delayed release and click use the captured target and coordinates, so
                // clearing pressedNode below does not affect them.
                PauseTransition(Duration.millis(CLICK_PRESS_DELAY_MS)).apply {
                    setOnFinished {
                        fireMouseEvent(target, false, sceneX, sceneY)
                        fireMouseClickedEvent(target, sceneX, sceneY)
                    }
                }.play()
            }
            touchActive = false
            scrolling = false
            pressedNode = null
        }
    }

    /**
     * Each press report with new coordinates fires another MOUSE_PRESSED at whatever node is under
     * the finger and replaces pressedNode. The release then goes to the last pressed node. No
     * MOUSE_CLICKED is fired on this path.
     */
    private fun handleTouchOnUiThread(downUp: Boolean, x: Int, y: Int) {
        // Use localToScene to map the touch coordinates.
        // The coordinates from the touch panel (x, y) are relative to the PaneButtonScreen.
        // To fire a JavaFX event, we must provide scene coordinates.
        val pane = PaneButtonScreen
        val tempSceneCoords = PaneButtonScreen.localToScene(x.toDouble(), y.toDouble())
        val sceneX = tempSceneCoords.x
        val sceneY = tempSceneCoords.y

        val target: Node = if (downUp) {
            findNodeAt(pane, sceneX, sceneY)
                ?: pane
        } else {
            pressedNode ?: findNodeAt(pane, sceneX, sceneY)
            ?: pane
        }

        // Convert the calculated scene coordinates back to the target's local coordinates
        // to create the final event object.
        val local = target.sceneToLocal(sceneX, sceneY)

        val event = MouseEvent(
            if (downUp) MouseEvent.MOUSE_PRESSED else MouseEvent.MOUSE_RELEASED,
            local.x, local.y,       // The transformed local X and Y
            sceneX, sceneY,         // The calculated scene X and Y
            MouseButton.PRIMARY,
            1,
            false, false, false, false, downUp, false, false, true, false, false,
            PickResult(target, local.x, local.y)
        )

        if (downUp) pressedNode = target
        println("Firing event: ${if (downUp) "DOWN" else "UP"} at scene($sceneX, $sceneY) local(${local.x}, ${local.y}) on node ${target.id ?: target.javaClass.simpleName}")
        Event.fireEvent(target, event)
        // Cleared only after dispatch, so the release lands on the pressed node before the next
        // touch starts fresh.
        if (!downUp) pressedNode = null
    }
}
