/*
 * Shows a loyalty sign-in screen where the user logs in or out through an OAuth registration
 * client obtained from the host context. The screen is styled with that client's feature colors.
 * onAttach takes the event tracker and client from the context and throws if either is missing.
 * onCreateView inflates and styles the views and routes button clicks to the client. onViewCreated
 * then collects the client's loading and logged-in flows while the view is at least started,
 * toggling the spinner, the login and logout buttons, and the description text through the
 * binding, which exists only while the view does.
 */
package com.quavaren.registration

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.quavaren.wallaby.EventTrackerInterface
import com.quavaren.wallaby.databinding.FragmentOauthLoyaltyBinding
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.Registration
import kotlinx.coroutines.launch

class OAuthLoyaltyFragment : Fragment() {
    lateinit var client: OAuthClient
    lateinit var feature: Registration
    lateinit var eventTracker: EventTrackerInterface

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws unless the host context implements the event tracker interface, so this fragment
        // can only attach to such a host.
        eventTracker = context as? EventTrackerInterface ?: throw RuntimeException("context is not event tracker")
        // The context must implement FeatureSupportInterface and its registration client must be
        // an OAuthClient; either failure throws the same exception during attach.
        client = (context as? FeatureSupportInterface)?.registrationClient as? OAuthClient
            ?: throw RuntimeException("missing or wrong registration client")
        // Both client and feature are set here, before any view is created, so onCreateView can
        // use them without checks.
        feature = client.feature
    }

    // Non-null only between onCreateView and onDestroyView.
    var binding: FragmentOauthLoyaltyBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = FragmentOauthLoyaltyBinding.inflate(inflater, container, false)
        val root = binding.root

        root.setBackgroundColor(feature.colors.background)
        // The !! throws a NullPointerException if the feature defines no foreground color, which
        // fails view creation.
        val foregroundColor = feature.colors.foreground!!
        binding.textOauthLoyaltyTitle.setTextColor(foregroundColor)
        binding.textOauthLoyaltyDescription.setTextColor(foregroundColor)

        val buttonTextColor = feature.colors.buttonText

        val buttonOauthLoyaltyLogin = binding.buttonOauthLoyaltyLogin
        buttonOauthLoyaltyLogin.setTextColor(buttonTextColor)
        buttonOauthLoyaltyLogin.background = feature.colors.buttonBackgroundDrawable
        // A click only starts the flow on the client; the resulting state reaches the screen
        // through isLoading and isUserLoggedIn, collected in onViewCreated.
        buttonOauthLoyaltyLogin.setOnClickListener {
            client.startLogIn()
        }

        val buttonOauthLoyaltyLogout = binding.buttonOauthLoyaltyLogout
        buttonOauthLoyaltyLogout.setTextColor(buttonTextColor)
        buttonOauthLoyaltyLogout.background = feature.colors.buttonBackgroundDrawable
        buttonOauthLoyaltyLogout.setOnClickListener {
            client.startLogOut()
        }

        val legalButtonLink = feature.legalButtonLink
        val buttonOauthLoyaltyLegal = binding.buttonOauthLoyaltyLegal

        // The legal button is shown only when both the link and the text are non-empty; for
        // example, a link with an empty text still hides it.
        if (legalButtonLink.isNullOrEmpty()) {
            buttonOauthLoyaltyLegal.visibility = View.GONE
        } else if (feature.legalButtonText.isNullOrEmpty()) {
            buttonOauthLoyaltyLegal.visibility = View.GONE
        } else {
            buttonOauthLoyaltyLegal.text = feature.legalButtonText
            buttonOauthLoyaltyLegal.setTextColor(feature.colors.buttonText)
            buttonOauthLoyaltyLegal.background = feature.colors.buttonBackgroundDrawable
            buttonOauthLoyaltyLegal.setOnClickListener {
                // The link is read again at click time rather than captured, so if it is null
                // then, the click does nothing.
                feature.legalButtonLink?.let {
                    client.showWebsite(it)
                }
            }
        }

        // The collectors started in onViewCreated read this field, and onDestroyView clears it.
        this.binding = binding

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the field drops the reference to the destroyed views; the collectors' null
        // checks then skip any late updates.
        this.binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // repeatOnLifecycle cancels both collectors when the view drops below STARTED and launches
        // them again when it returns.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each collect suspends indefinitely, so the two flows need separate launches to
                // be collected at the same time.
                launch {
                    client.isLoading.collect { isLoading ->
                        binding?.containerOauthLoyaltyLoading?.visibility =
                            if (isLoading) View.VISIBLE else View.GONE
                    }
                }

                launch {
                    client.isUserLoggedIn.collect { isUserLoggedIn ->
                        binding?.let { binding ->
                            val buttonOauthLoyaltyLogout = binding.buttonOauthLoyaltyLogout
                            val buttonOauthLoyaltyLogin = binding.buttonOauthLoyaltyLogin
                            val textOauthLoyaltyDescription = binding.textOauthLoyaltyDescription

                            // When logged in, the logout button shows with the client's
                            // loggedInMessage, and the description is hidden if that message is
                            // null.
                            if (isUserLoggedIn) {
                                buttonOauthLoyaltyLogin.visibility = View.GONE
                                buttonOauthLoyaltyLogout.visibility = View.VISIBLE

                                client.loggedInMessage?.let {
                                    textOauthLoyaltyDescription.text = it
                                    textOauthLoyaltyDescription.visibility = View.VISIBLE
                                } ?: run {
                                    textOauthLoyaltyDescription.visibility = View.GONE
                                }
                            } else {
                                // When logged out, the login button shows with the feature's
                                // reasonText, and a null reasonText hides the description instead
                                // of leaving the old message visible.
                                buttonOauthLoyaltyLogout.visibility = View.GONE
                                buttonOauthLoyaltyLogin.visibility = View.VISIBLE

                                feature.reasonText?.let {
                                    textOauthLoyaltyDescription.text = it
                                    textOauthLoyaltyDescription.visibility = View.VISIBLE
                                } ?: run {
                                    textOauthLoyaltyDescription.visibility = View.GONE
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
