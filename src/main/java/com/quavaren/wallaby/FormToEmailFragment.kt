/*
 * Shows a form described by a FormToEmail feature as a scrolling list and turns the answers into
 * an email. The feature's items are wrapped with their last saved answer and fed to a RecyclerView
 * adapter, with one extra submit row at the end. View holders style each row from the feature's
 * colors and modern or classic flag, and input rows write every edit straight back into the shared
 * FormItemAndValue objects. On submit, those same objects are checked for minimum length, saved to
 * shared preferences and joined into the message body of a send-to chooser.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quavaren.wallaby.databinding.FragmentFormToEmailBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailHeadingBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputLongBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputShortBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailInputYesNoBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSpaceBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSubmitClassicBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailSubmitModernBinding
import com.quavaren.wallaby.databinding.ItemFormToEmailTextBinding
import com.quavaren.wallaby.ext.getParcelableCompat
import com.quavaren.wallaby.feature.FormToEmail
import com.jacobsmedia.view.AlertDialogFragment

class FormToEmailFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(feature: FormToEmail): FormToEmailFragment {
            return FormToEmailFragment().apply {
                arguments = Bundle(1).apply {
                    putParcelable("com.quavaren.wallaby.FEATURE", feature)
                }
            }
        }

        // Full color while focused, 80% alpha otherwise
        private fun modernFocusColorStateList(@ColorInt color: Int): ColorStateList {
            // The empty state array matches every state not caught by the focused entry, so the
            // first matching entry wins and order matters.
            return ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                    intArrayOf(color, ColorUtils.setAlphaComponent(color, 204))
            )
        }
    }

    /**
     * Set in onCreateView and read by onSubmitClicked, which can only run from a submit button
     * inside that adapter's list.
     */
    private lateinit var formAdapter: FormAdapter
    private lateinit var eventTracker: EventTrackerInterface
    /**
     * Holds one answer per input key, read when the adapter is built and written on submit.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var feature: FormToEmail

    override fun onAttach(context: Context) {
        super.onAttach(context)

        sharedPreferences = context.getSharedPreferences("saved_forms", Context.MODE_PRIVATE)
        // The host activity must implement EventTrackerInterface, or this cast throws
        // ClassCastException during attach.
        eventTracker = context as EventTrackerInterface

        // Without the argument set by newInstance the fragment fails at attach, before any view is
        // built.
        feature = arguments?.getParcelableCompat("com.quavaren.wallaby.FEATURE", FormToEmail::class.java)
                ?: throw IllegalArgumentException("missing args")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentFormToEmailBinding.inflate(inflater, container, false)

        binding.root.setBackgroundColor(feature.colors.background.toInt())

        if (feature.showTitle()) {
            binding.textFormToEmailTitle.apply {
                setBackgroundColor(feature.colors.titleBackground.toInt())
                setTextColor(feature.colors.titleText.toInt())
                text = feature.name
                // The title text sits at the bottom of its view, aligned either at the start or
                // centered.
                gravity = (if (feature.titleAlignStart()) Gravity.START else Gravity.CENTER_HORIZONTAL) or Gravity.BOTTOM
            }
        } else {
            binding.textFormToEmailTitle.visibility = View.GONE
        }

        // A new adapter per view creation reloads saved answers, so edits never submitted are not
        // carried into a rebuilt view.
        val formAdapter = FormAdapter(feature.items)
        this.formAdapter = formAdapter
        binding.listFormToEmail.apply {
            // The list height does not depend on its contents, and the item count only changes
            // when a new adapter is made.
            setHasFixedSize(true)
            val context = requireContext()
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = formAdapter
        }

        return binding.root
    }

    /**
     * Builds the message in list order and stops at the first short field, so nothing is sent and
     * no answer is saved when any check fails.
     */
    private fun onSubmitClicked() {
        val adapter = formAdapter
        val builder = StringBuilder()
        val editor = sharedPreferences.edit()

        for (item in adapter.items) {
            // Headings, text and spacers add no answer; when marked for the message they add their
            // text or, for a spacer, just a blank line.
            if (!item.item.isInput) {
                if (item.item.isIncludedInMessage) {
                    if (!item.item.isSpacer) {
                        builder.append(item.item.displayText)
                    }
                    builder.append('\n')
                }

                continue
            }

            // Only long and short text fields are length checked; a yes/no row always passes.
            // Example: minLength 3 with "ab" typed fails, and so does a field never typed in,
            // whose length counts as 0.
            if ((item.item.isLongInput || item.item.isShortInput) && item.item.minLength > 0 && (item.value?.length ?: 0) < item.item.minLength) {
                // The early return drops the editor without apply, so answers checked before the
                // failing field are not stored either.
                val dialog = AlertDialogFragment.newInstance(R.string.form_required_title, R.string.form_min_length_message, false)
                dialog.show(childFragmentManager, "ALERT")

                // Early exit!
                return
            }

            // A field never typed in has a null answer, which reads empty in the mail.
            builder.append(item.item.key)
                    .append(": ")
                    .append(item.value ?: "")
                    .append('\n')

            // A null or empty answer deletes the key, so the next load reads it back as null
            // rather than an empty string.
            editor.apply {
                val key = item.item.key
                val value = item.value
                if (value != null) {
                    if (value.isEmpty()) {
                        remove(key)
                    } else {
                        putString(key, value)
                    }
                } else {
                    remove(key)
                }
            }
        }

        // Save the answers
        editor.apply()

        // Any item that reaches the builder adds at least a newline, so this is false only when no
        // item does. Example: heading "Contact" included, then input "name" with "Ann" gives
        // "Contact\nname: Ann\n".
        if (builder.isNotEmpty()) {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SENDTO
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, feature.emailAddresses.split(',').toTypedArray())
                putExtra(Intent.EXTRA_SUBJECT, feature.emailSubject)
                putExtra(Intent.EXTRA_TEXT, builder.toString())
            }
            startActivity(Intent.createChooser(sendIntent, getString(R.string.form_send_chooser_title)))
        }
    }

    /**
     * Inner so it can read the fragment's preferences and feature; position items.size is the
     * submit row, every lower position maps to items.
     */
    private inner class FormAdapter(formItems: List<FormToEmail.FormItem>) : RecyclerView.Adapter<FormItemViewHolder>() {
        /**
         * Non-input items never get a stored value, and each input starts from its saved string or
         * null when none was saved.
         */
        val items: ArrayList<FormItemAndValue> = formItems.map { FormItemAndValue(it, if (it.isInput) sharedPreferences.getString(it.key, null) else null) }.toCollection(ArrayList(formItems.size))

        override fun getItemCount(): Int {
            // One more than the items for the submit row; three items give positions 0 to 2 plus
            // submit at 3.
            return items.size + 1
        }

        /**
         * Layout ids double as view types, so onCreateViewHolder must switch on the same ids.
         */
        override fun getItemViewType(position: Int): Int {
            position.takeIf { it == items.size }?.run {
                return if (feature.isModernStyle) R.layout.item_form_to_email_submit_modern else R.layout.item_form_to_email_submit_classic
            }
            // Flags are tested in order, so an item marked both heading and input shows as a
            // heading; an item matching no flag gets a space row.
            items[position].item.run {
                return when {
                    isHeading -> R.layout.item_form_to_email_heading
                    isSpacer -> R.layout.item_form_to_email_space
                    isText -> R.layout.item_form_to_email_text
                    // An input that is neither long nor short is treated as a yes/no choice.
                    isInput -> if (isLongInput) R.layout.item_form_to_email_input_long
                    else if (isShortInput) R.layout.item_form_to_email_input_short
                    else R.layout.item_form_to_email_input_yes_no
                    else -> R.layout.item_form_to_email_space
                }
            }
        }

        override fun onBindViewHolder(holder: FormItemViewHolder, position: Int) {
            // The submit row has nothing to bind; its holder is fully set up in init.
            position.takeIf { it < items.size }?.run {
                holder.bind(items[position])
            }
        }

        /**
         * Unknown view types fall back to a space row, matching the fallback in getItemViewType.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormItemViewHolder {
            return when (viewType) {
                R.layout.item_form_to_email_heading -> HeadingViewHolder(ItemFormToEmailHeadingBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                R.layout.item_form_to_email_input_long -> InputLongViewHolder(ItemFormToEmailInputLongBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                R.layout.item_form_to_email_input_short -> InputShortViewHolder(ItemFormToEmailInputShortBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                R.layout.item_form_to_email_input_yes_no -> InputYesNoViewHolder(ItemFormToEmailInputYesNoBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                R.layout.item_form_to_email_submit_classic -> SubmitClassicViewHolder(ItemFormToEmailSubmitClassicBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                R.layout.item_form_to_email_submit_modern -> SubmitModernViewHolder(ItemFormToEmailSubmitModernBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                R.layout.item_form_to_email_text -> TextViewHolder(ItemFormToEmailTextBinding.inflate(LayoutInflater.from(parent.context), parent, false))
                else -> SpaceViewHolder(ItemFormToEmailSpaceBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            }
        }
    }

    /**
     * Constructing it is enough: init installs it as the input's focus listener, replacing the one
     * from the row's previous bind.
     */
    private class LengthFocusListener(
            private val input: TextView,
            private val indicator: TextView,
            private val minLength: Int,
            @ColorInt private val normalColor: Int,
            @ColorInt private val highlightColor: Int
    ) : View.OnFocusChangeListener {

        init {
            input.onFocusChangeListener = this
            // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or
            // not a minimum applies.
            indicator.visibility = if (minLength > 0) View.VISIBLE else View.INVISIBLE
        }

        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            // The color is only graded when focus leaves the field. Example: minLength 5 and 3
            // characters typed paints the indicator in the highlight color; 5 or more restores the
            // normal color.
            if (!hasFocus && minLength > 0) {
                val grade = when {
                    input.length() < minLength -> highlightColor
                    else -> normalColor
                }
                indicator.setTextColor(grade)
            }
        }
    }

    /**
     * Holders are created once per view and rebound to any item of their view type, so bind must
     * reset all per-item state.
     */
    private abstract class FormItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(itemAndValue: FormItemAndValue)
    }

    private inner class HeadingViewHolder(
            private val binding: ItemFormToEmailHeadingBinding
    ) : FormItemViewHolder(binding.root) {

        /**
         * Style depends only on the feature, which is fixed for the fragment, so it is set once at
         * creation and not per bind.
         */
        init {
            binding.textFormToEmailHeading.apply {
                if (feature.isModernStyle) {
                    isAllCaps = true
                    setTypeface(null, Typeface.NORMAL)
                } else {
                    isAllCaps = false
                    setTypeface(null, Typeface.BOLD)
                }
                setTextColor(feature.colors.foreground.toInt())
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailHeading.apply {
                // Start, center and end are tested in that order; an item with no alignment flag
                // falls back to start.
                gravity = when {
                    itemAndValue.item.isAlignStart -> Gravity.START
                    itemAndValue.item.isAlignCenter -> Gravity.CENTER
                    itemAndValue.item.isAlignEnd -> Gravity.END
                    else -> Gravity.START
                }
                text = itemAndValue.item.displayText
            }
        }
    }

    private inner class InputLongViewHolder(
            private val binding: ItemFormToEmailInputLongBinding
    ) : FormItemViewHolder(binding.root) {

        /**
         * Kept so the next bind can detach it from the reused field.
         */
        private var textWatcher: FormTextWatcher? = null

        /**
         * The layout holds both a plain field and a modern outlined field; exactly one is shown,
         * chosen by the feature's style.
         */
        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground.toInt())
            if (feature.isModernStyle) {
                binding.inputFormToEmailLong.visibility = View.GONE
                binding.inputLayoutFormToEmailLong.apply {
                    visibility = View.VISIBLE
                    binding.inputFormToEmailLongModern.setTextColor(feature.colors.foreground.toInt())
                    setBoxStrokeColorStateList(modernFocusColorStateList(feature.colors.foreground.toInt()))
                    // Hint color is the foreground at a fixed alpha of 153, dimmer than the
                    // unfocused box stroke.
                    defaultHintTextColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(feature.colors.foreground.toInt(), 153))
                }
            } else {
                binding.inputFormToEmailLong.visibility = View.VISIBLE
                binding.inputLayoutFormToEmailLong.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            if (feature.isModernStyle) {
                binding.inputLayoutFormToEmailLong.hint = itemAndValue.item.displayText
                LengthFocusListener(binding.inputFormToEmailLongModern, binding.textFormToEmailRequired, itemAndValue.item.minLength, feature.colors.foreground.toInt(), feature.colors.highlight.toInt())
            } else {
                binding.inputFormToEmailLong.hint = itemAndValue.item.displayText
                LengthFocusListener(binding.inputFormToEmailLong, binding.textFormToEmailRequired, itemAndValue.item.minLength, feature.colors.foreground.toInt(), feature.colors.highlight.toInt())
            }

            (if (feature.isModernStyle) binding.inputFormToEmailLongModern else binding.inputFormToEmailLong).apply {
                // The old watcher must be removed before setting text, or it would write the new
                // item's text into the previous item's answer.
                textWatcher?.let { removeTextChangedListener(it) }
                // A null answer clears the field instead of leaving a recycled row's text.
                text = itemAndValue.value?.run { Editable.Factory.getInstance().newEditable(itemAndValue.value) }

                // From here each edit updates this item's answer, which keeps it across scrolling
                // and lets onSubmitClicked read it.
                textWatcher = FormTextWatcher(itemAndValue)
                addTextChangedListener(textWatcher)
            }
        }
    }

    private inner class InputShortViewHolder(
            private val binding: ItemFormToEmailInputShortBinding
    ) : FormItemViewHolder(binding.root) {

        private var textWatcher: FormTextWatcher? = null

        init {
            binding.textFormToEmailRequired.setTextColor(feature.colors.foreground.toInt())
            if (feature.isModernStyle) {
                binding.inputFormToEmailShort.visibility = View.GONE
                binding.inputLayoutFormToEmailShort.apply {
                    visibility = View.VISIBLE
                    binding.inputFormToEmailShortModern.setTextColor(feature.colors.foreground.toInt())
                    setBoxStrokeColorStateList(modernFocusColorStateList(feature.colors.foreground.toInt()))
                    defaultHintTextColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(feature.colors.foreground.toInt(), 153))
                }
            } else {
                binding.inputFormToEmailShort.visibility = View.VISIBLE
                binding.inputLayoutFormToEmailShort.visibility = View.GONE
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            // Same visibility rule LengthFocusListener applies in its init.
            binding.textFormToEmailRequired.visibility = if (itemAndValue.item.minLength > 0) View.VISIBLE else View.INVISIBLE

            if (feature.isModernStyle) {
                binding.inputLayoutFormToEmailShort.hint = itemAndValue.item.displayText
                LengthFocusListener(binding.inputFormToEmailShortModern, binding.textFormToEmailRequired, itemAndValue.item.minLength, feature.colors.foreground.toInt(), feature.colors.highlight.toInt())
            } else {
                binding.inputFormToEmailShort.hint = itemAndValue.item.displayText
                LengthFocusListener(binding.inputFormToEmailShort, binding.textFormToEmailRequired, itemAndValue.item.minLength, feature.colors.foreground.toInt(), feature.colors.highlight.toInt())
            }

            (if (feature.isModernStyle) binding.inputFormToEmailShortModern else binding.inputFormToEmailShort).apply {
                textWatcher?.let { removeTextChangedListener(it) }
                // A null answer clears the field so a recycled row does not show another item's
                // text.
                text = itemAndValue.value?.run { Editable.Factory.getInstance().newEditable(itemAndValue.value) }

                // Attached after the text is set, so loading the saved answer does not go through
                // the watcher.
                textWatcher = FormTextWatcher(itemAndValue)
                addTextChangedListener(textWatcher)
            }
        }
    }

    private inner class InputYesNoViewHolder(
            private val binding: ItemFormToEmailInputYesNoBinding
    ) : FormItemViewHolder(binding.root) {

        init {
            // The same color tints both radio buttons and their labels.
            val textColor = ColorStateList.valueOf(feature.colors.foreground.toInt())
            binding.radioFormToEmailItemYes.apply {
                setTextColor(feature.colors.foreground.toInt())
                buttonTintList = textColor
            }
            binding.radioFormToEmailItemNo.apply {
                setTextColor(feature.colors.foreground.toInt())
                buttonTintList = textColor
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) {
            // Answers are stored as the radio labels' text, so a saved answer only counts as "no"
            // while it equals the current no label exactly.
            val yesValue = binding.radioFormToEmailItemYes.text.toString()
            val noValue = binding.radioFormToEmailItemNo.text.toString()

            binding.radioGroupFormToEmailItem.apply {
                // Cleared first so the programmatic check below does not reach the listener from
                // this row's previous item.
                setOnCheckedChangeListener(null)
                // Anything other than the exact "no" label, including null, selects yes on screen,
                // and an untouched row takes the answer it shows.
                check(if (noValue == itemAndValue.value) R.id.radio_form_to_email_item_no else R.id.radio_form_to_email_item_yes)
                if (noValue != itemAndValue.value) itemAndValue.value = yesValue
                // Installed after the check, so only user taps change the answer from here on.
                setOnCheckedChangeListener(FormYesNoListener(itemAndValue, yesValue, noValue))
            }
        }
    }

    private inner class SpaceViewHolder(
            binding: ItemFormToEmailSpaceBinding
    ) : FormItemViewHolder(binding.root) {

        /**
         * The modern style shows the spacer as a line in the foreground color; the classic style
         * shows a plain gap.
         */
        init {
            binding.spaceFormToEmailClassic.run {
                if (feature.isModernStyle) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                }
            }
            binding.spaceFormToEmailModern.run {
                if (feature.isModernStyle) {
                    visibility = View.VISIBLE
                    setBackgroundColor(feature.colors.foreground.toInt())
                } else {
                    visibility = View.GONE
                }
            }
        }

        /**
         * Nothing varies per item, so binding is empty.
         */
        override fun bind(itemAndValue: FormItemAndValue) = Unit
    }

    private inner class SubmitClassicViewHolder(
            binding: ItemFormToEmailSubmitClassicBinding
    ) : FormItemViewHolder(binding.root) {

        init {
            binding.buttonFormToEmailItemClassic.apply {
                setTextColor(feature.colors.buttonText)
                backgroundTintList = feature.colors.buttonBackground
                text = feature.submitTitle
                // Both submit styles call the same handler, which reads the answers from the
                // adapter's list, not from the views.
                setOnClickListener { onSubmitClicked() }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) = Unit
    }

    private inner class SubmitModernViewHolder(
            binding: ItemFormToEmailSubmitModernBinding
    ) : FormItemViewHolder(binding.root) {

        init {
            binding.root.apply {
                setTextColor(feature.colors.buttonText)
                // Unlike the classic button, the modern one takes a whole background drawable
                // rather than a tint.
                background = feature.colors.buttonBackgroundDrawable
                text = feature.submitTitle
                setOnClickListener { onSubmitClicked() }
            }
        }

        override fun bind(itemAndValue: FormItemAndValue) = Unit
    }

    private inner class TextViewHolder(
            private val binding: ItemFormToEmailTextBinding
    ) : FormItemViewHolder(binding.root) {

        init {
            binding.textFormToEmailItem.setTextColor(feature.colors.foreground.toInt())
        }

        /**
         * Alignment follows the same order and start fallback as the heading row.
         */
        override fun bind(itemAndValue: FormItemAndValue) {
            binding.textFormToEmailItem.apply {
                gravity = when {
                    itemAndValue.item.isAlignStart -> Gravity.START
                    itemAndValue.item.isAlignCenter -> Gravity.CENTER
                    itemAndValue.item.isAlignEnd -> Gravity.END
                    else -> Gravity.START
                }
                text = itemAndValue.item.displayText
            }
        }
    }

    private class FormYesNoListener(
            private val itemAndValue: FormItemAndValue,
            private val yesValue: String,
            private val noValue: String
    ) : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            // Any id other than the two buttons, such as the -1 a cleared group reports, leaves
            // the answer null.
            itemAndValue.value = when (checkedId) {
                R.id.radio_form_to_email_item_yes -> yesValue
                R.id.radio_form_to_email_item_no -> noValue
                else -> null
            }
        }
    }

    private class FormTextWatcher(
            private val itemAndValue: FormItemAndValue
    ) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) = Unit
        /**
         * Only the text after the change matters; clearing the field stores an empty string, which
         * submit treats like no answer.
         */
        override fun afterTextChanged(editable: Editable?) {
            itemAndValue.value = editable?.toString()
        }
    }

    /**
     * The same instance sits in the adapter list and in the row's watcher or listener, so edits
     * made through the views are what submit sees.
     */
    private data class FormItemAndValue(val item: FormToEmail.FormItem, var value: String?)
}
