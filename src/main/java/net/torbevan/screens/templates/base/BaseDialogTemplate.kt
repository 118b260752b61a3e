/*
 * Marks templates meant for dialogs and adds nothing to BaseTemplate.
 */
package net.torbevan.screens.templates.base

abstract class BaseDialogTemplate: BaseTemplate()
