package by.pribevia.mybeltelecom.fragments.contract.options

import by.pribevia.mybeltelecom.rest.models.OptionsItem

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/**
 * Groups OptionsItem entries under one title as an expandable section for the expandable recycler
 * view library.
 */
class OptionContract(title: String, items: List<OptionsItem>) : ExpandableGroup<OptionsItem>(title, items) {
}
