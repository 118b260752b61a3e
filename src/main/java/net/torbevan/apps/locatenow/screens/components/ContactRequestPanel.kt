/*
 * Shows a pending contact request (sender picture, display name and formatted username) above a
 * button bar, and forwards the user's choice to listeners registered on the dispatcher. Each
 * constructor inflates the layout and builds the buttons while fromTrackable is still false.
 * setContactRequest stores the request, fills the views and rebuilds the buttons so that the
 * accept-and-request option follows the new flag. Clicks do nothing until a request with a sender
 * has been stored.
 */
package net.torbevan.apps.locatenow.screens.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.utils.ClientPicSetter
import net.torbevan.bricks.Dispatcher
import net.torbevan.entities.ContactRequest
import net.torbevan.screens.components.DialogButtonBar
import net.torbevan.utils.Logger
import net.torbevan.utils.ResourceUtils
import net.torbevan.utils.formatUsername

class ContactRequestPanel : ConstraintLayout {

    private var contactRequest: ContactRequest? = null
    /**
     * Property initializers run right after the superclass constructor and before each constructor
     * body, so context is available here.
     */
    private val clientPicSetter = ClientPicSetter(context, R.dimen.contact_pic_size)
    /**
     * Callers register listeners here to receive one of the four Listener callbacks per click.
     */
    val dispatcher = Dispatcher<Listener>()
    /**
     * Starts false, so the button set built by the constructors includes accept-and-request; only
     * setContactRequest changes it.
     */
    private var fromTrackable: Boolean = false

    /**
     * All three constructors do the same setup: inflate the layout into this view, set the
     * background, set a 10dp elevation converted to pixels, and build the buttons.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context)
            .inflate(R.layout.cmp_contact_request, this)
        setBackgroundResource(R.color.colorPrimaryBg)
        elevation = ResourceUtils.dpToPx(resources, 10f)
        setUpButtons()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context)
            .inflate(R.layout.cmp_contact_request, this)
        setBackgroundResource(R.color.colorPrimaryBg)
        elevation = ResourceUtils.dpToPx(resources, 10f)
        setUpButtons()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context)
            .inflate(R.layout.cmp_contact_request, this)
        setBackgroundResource(R.color.colorPrimaryBg)
        elevation = ResourceUtils.dpToPx(resources, 10f)
        setUpButtons()
    }

    /**
     * Rebuilds the whole button set on each call. When fromTrackable is true the right side is
     * [reject, accept]; when it is false it is [reject, accept and request, accept].
     */
    private fun setUpButtons() {
        // Later stands alone on the left. On the right the order is reject, then optionally
        // accept-and-request, with accept last and in the accent style.
        val rightItems = mutableListOf(
            DialogButtonBar.ButtonItem(
                context.getString(R.string.contactrequest_response_reject),
                ::onRejectClick,
                R.style.button_frameless_light,
                R.font.noto_sans_bold
            )
        )
        // "Accept and request" is only offered when the request doesn't come from a trackable
        if (!fromTrackable) {
            rightItems.add(
                DialogButtonBar.ButtonItem(
                    context.getString(R.string.contactrequest_response_acceptandrequest),
                    ::onAcceptAndRequestClick,
                    R.style.button_frameless_light,
                    R.font.noto_sans_bold
                )
            )
        }
        rightItems.add(
            DialogButtonBar.ButtonItem(
                context.getString(R.string.contactrequest_response_accept),
                ::onAcceptClick,
                R.style.button_frameless_lightAccent,
                R.font.noto_sans_bold
            )
        )

        val laterItem = DialogButtonBar.ButtonItem(
            context.getString(R.string.contactrequest_response_later),
            ::onLaterClick,
            R.style.button_frameless_light,
            R.font.noto_sans_bold
        )
        findViewById<DialogButtonBar>(R.id.buttonBar).apply {
            setButtons(listOf(laterItem), rightItems)
        }
    }

    /**
     * Each click handler reads the stored request, so clicks made before setContactRequest
     * succeeds reach no listener.
     */
    private fun onLaterClick() {
        contactRequest?.let { request ->
            dispatcher.dispatch { it.onLater(request) }
        }
    }

    private fun onRejectClick() {
        contactRequest?.let { request ->
            dispatcher.dispatch { it.onRejection(request) }
        }
    }

    private fun onAcceptClick() {
        contactRequest?.let { request ->
            dispatcher.dispatch { it.onAcceptance(request) }
        }
    }

    private fun onAcceptAndRequestClick() {
        contactRequest?.let { request ->
            dispatcher.dispatch { it.onAcceptanceWithRequest(request) }
        }
    }

    fun setContactRequest(contactRequest: ContactRequest, fromTrackable: Boolean) {
        // A request without a sender is logged and ignored, which leaves the previous request,
        // views and flag as they were.
        if (contactRequest.sender == null) {
            Logger.unexpected(
                "no sender",
                context,
                "ContactRequestPanel::setContactRequest"
            )
            return
        }
        this.contactRequest = contactRequest
        // This must be set before setUpButtons below, because that method decides from it whether
        // to add the accept-and-request button.
        this.fromTrackable = fromTrackable
        clientPicSetter.setClientPic(
            contactRequest.sender,
            findViewById(R.id.pic)
        )
        findViewById<TextView>(R.id.displayName).text =
            contactRequest.sender?.displayName
        findViewById<TextView>(R.id.username).text =
            contactRequest.sender?.username?.formatUsername()
        setUpButtons()
        // Each new request starts with enabled buttons, even if they were disabled for an earlier
        // one.
        makeButtonsEnabledOrNot(true)
    }

    /**
     * Delegates to the button bar, which applies the state to every button it holds.
     */
    fun makeButtonsEnabledOrNot(enable: Boolean) {
        findViewById<DialogButtonBar>(R.id.buttonBar).makeButtonsEnabledOrNot(enable)
    }

    /**
     * Each callback receives the request that was stored when the button was clicked.
     */
    interface Listener {
        fun onLater(contactRequest: ContactRequest)
        fun onRejection(contactRequest: ContactRequest)
        fun onAcceptance(contactRequest: ContactRequest)
        fun onAcceptanceWithRequest(contactRequest: ContactRequest)
    }
}
