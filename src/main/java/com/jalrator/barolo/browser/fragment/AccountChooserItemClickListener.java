/*
 * Applies the user's pick from the multiple-account chooser that BrowserTabFragment shows when
 * several saved logins match a page. On a tap, the chosen RecordLoginModel's id, username and
 * password are copied into the fragment, and the fragment's login auto-capture script is injected
 * so it can fill the form. When that record has a non-empty password, a change-password watcher
 * script carrying that password is also posted to the tab's WebView. The dialog is dismissed last.
 */
package com.jalrator.barolo.browser.fragment;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.jalrator.barolo.browser.model.RecordLoginModel;

import java.util.List;

/**
 * One instance is created per chooser dialog. It is given the same list whose usernames fill the
 * dialog's rows, in the same order, so a row position indexes the matching record directly.
 */
class AccountChooserItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Receives the chosen credentials and record id, and owns the WebView the scripts run in.
     */
    private final BrowserTabFragment fragment;
    /**
     * Raw list: each element is cast to RecordLoginModel when read, so any other element type
     * fails with ClassCastException on the tap.
     */
    private final List accounts;
    /**
     * Chooser dialog, closed once the selection has been applied.
     */
    private final AlertDialog dialog;

    AccountChooserItemClickListener(BrowserTabFragment fragment, List list, AlertDialog dialog) {
        this.fragment = fragment;
        this.accounts = list;
        this.dialog = dialog;
    }

    /**
     * Called by the ListView when a row is tapped. Only the position argument is used, as an index
     * into accounts.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // recordId ties later change-password handling to this record. For example, tapping the
        // third row sets it to the itemId of accounts.get(2).
        this.fragment.recordId = ((RecordLoginModel) this.accounts.get(position)).itemId;
        this.fragment.savedUsername = ((RecordLoginModel) this.accounts.get(position)).username;
        this.fragment.savedPassword = ((RecordLoginModel) this.accounts.get(position)).password;
        // The credentials must be stored before injecting. The injected script reads them back
        // through the Barolo bridge (getCurrentUsername and getCurrentPassword), which return the
        // saved values whenever no username has been captured from the page.
        this.fragment.injectAutoCaptureScript();
        // oldPassword is what the bridge's showPasswordChangeDialog compares against stored
        // records, so a change typed later on this page can be matched to the record chosen here.
        this.fragment.oldPassword = ((RecordLoginModel) this.accounts.get(position)).password;
        String password = ((RecordLoginModel) this.accounts.get(position)).password;
        // With a null or empty password there is nothing to prefill into a current-password field,
        // so no watcher is built and only the dialog is closed. The password is embedded through
        // escapeJsString because it sits inside single quotes in the script; a value such as it's
        // becomes it\'s.
        if(password != null && !password.equals("")) {
            // The helpers observeDOM, doEvent and isFormHidden are defined only when absent.
            // ChangePassword picks the visible form with the most password-like inputs (a lone
            // form is taken directly). It assigns those inputs to current, new and confirm slots
            // by their count, with host-specific rules for pages without a current field or with
            // reversed order. startListening fills the current field once (cpFilled) and reports
            // typing in the new field through Barolo.processChangePasswordData. 400 ms after a
            // change-button click, it calls Barolo.showPasswordChangeDialog if the confirm field
            // matches or is absent. Every DOM mutation reruns startListening, and cpBound stops
            // listeners being bound twice.
            String script = "if(!observeDOM) {" +
                    "  var observeDOM = (function() {" +
                    "    var MutationObserver = window.MutationObserver || window.WebKitMutationObserver," +
                    "        eventListenerSupported = window.addEventListener;" +
                    "    return function(obj, callback) {" +
                    "        if (MutationObserver) {" +
                    "            var obs = new MutationObserver(function(mutations, observer) {" +
                    "                if (mutations[0].addedNodes.length || mutations[0].removedNodes.length)" +
                    "                    callback();" +
                    "            });" +
                    "            obs.observe(obj, {" +
                    "                childList: true," +
                    "                subtree: true" +
                    "            });" +
                    "        } else if (eventListenerSupported) {" +
                    "            obj.addEventListener('DOMNodeInserted', callback, false);" +
                    "            obj.addEventListener('DOMNodeRemoved', callback, false);" +
                    "        }" +
                    "    }" +
                    "  })();" +
                    "}" +
                    "if(!doEvent) {" +
                    "   function doEvent( obj, event ) {" +
                    "       var event = new Event( event, {target: obj, bubbles: true} );" +
                    "       return obj ? obj.dispatchEvent(event) : false;" +
                    "   }" +
                    "}"+
                    "if(!isFormHidden) {" +
                    "   function isFormHidden(elem) {" +
                    "      if(!elem) return false;" +
                    "      var current = elem;" +
                    "      while(current && current.tagName !== 'BODY') {" +
                    "          var isHidden = getComputedStyle(current).display == 'none';" +
                    "          if(isHidden) return true;" +
                    "          current = current.parentElement;" +
                    "               }" +
                    "      return false;" +
                    "   }" +
                    "}" +
                    "function ChangePassword() {" +
                    "   console.log('listenForPasswordChange');" +
                    "   this.candidateValues = ['save', 'change', 'next'];" +
                    "   this.notAskingForOldPassword = false;" +
                    "   this.reverseOrder = false;" +
                    "   this.oldPassword = '';" +
                    "   this.changeBtn = null;" +
                    "   this.currentPassword = null;" +
                    "   this.newPassword = null;" +
                    "   this.newPasswordConfirm = null;" +
                    "   this.findChangePasswordForm = function(forms) {" +
                    "       var url = window.location.href.toLowerCase();" +
                    "       if(url.indexOf('tumblr') != -1) {" +
                    "           foundForm = document.querySelector('div.password_group');"+
                    "       } else {"+
                    "           var max = -1, foundForm = null;" +
                    "           if(forms) {" +
                    "               if(forms.length == 1) return forms[0];" +
                    "               for(var i = 0; i < forms.length; i++) {" +
                    "                   if(isFormHidden(forms[i])) continue;" +
                    "                   var count = forms[i].querySelectorAll(\"input[type='password'], input[id*='password']:not([type='hidden']):not([type='radio']):not([type='checkbox']), input[name*='password']:not([type='hidden']):not([type='radio']):not([type='checkbox'])\").length;" +
                    "                   if(count > max) {" +
                    "                       max = count;" +
                    "                       foundForm = forms[i];" +
                    "                   }" +
                    "               }" +
                    "           }" +
                    "       }" +
                    "       return foundForm;" +
                    "   };" +
                    "   this.isNotAskingForOldPassword = function() {" +
                    "       var url = window.location.href.toLowerCase();" +
                    "       return url.indexOf('yahoo') != -1 || url.indexOf('wordpress') != -1 || url.indexOf('google') != -1 || url.indexOf('ebay') != -1 || url.indexOf('wikipedia') != -1" +
                    "   };" +
                    "   this.isReverseOrder = function() {" +
                    "       var url = window.location.href.toLowerCase();" +
                    "       return url.indexOf('redbox') != -1" +
                    "   };" +
                    "   this.discoverDomElements = function() {" +
                    "       var url = window.location.href.toLowerCase();" +
                    "       this.notAskingForOldPassword = this.isNotAskingForOldPassword();" +
                    "       this.reverseOrder = this.isReverseOrder();" +
                    "       var contentFrame = document.querySelector('iframe');" +
                    "       var myDoc = window.location.href.indexOf('linkedin') == -1? document: (contentFrame?contentFrame.contentWindow.document:document);" +
                    "       var forms = myDoc.querySelectorAll('form');" +
                    "       var myForm = (url.indexOf('google') == -1 && url.indexOf('twitter') == -1)? this.findChangePasswordForm(forms): myDoc;" +
                    "       if(!myForm) return;" +
                    "       var inputs = myForm.querySelectorAll(\"input[type='password'], input[id*='password']:not([type='hidden']):not([type='radio']):not([type='checkbox']), input[name*='password']:not([type='hidden']):not([type='radio']):not([type='checkbox'])\");" +
                    "       var btns = myForm.querySelectorAll(\"input[type='submit'], button[type='submit'], button, *[role='button']\");" +
                    "       if(this.notAskingForOldPassword) {" +
                    "           if(inputs.length == 2) {" +
                    "               if(!this.reverseOrder) {" +
                    "                   this.newPassword = inputs[0];" +
                    "                   this.newPasswordConfirm = inputs[1];" +
                    "               } else {" +
                    "                   this.newPassword = inputs[1];" +
                    "                   this.newPasswordConfirm = inputs[0];" +
                    "               }" +
                    "           } else if(inputs.length == 1) {" +
                    "               this.newPassword = inputs[0];" +
                    "           }" +
                    "       } else {" +
                    "           if(inputs.length == 3) {" +
                    "               if(!this.reverseOrder) {" +
                    "                   this.currentPassword = inputs[0];" +
                    "                   this.newPassword = inputs[1];" +
                    "                   this.newPasswordConfirm = inputs[2];" +
                    "               } else {" +
                    "                   this.currentPassword = inputs[2];" +
                    "                   this.newPassword = inputs[0];" +
                    "                   this.newPasswordConfirm = inputs[1];" +
                    "               }" +
                    "           } else if(inputs.length == 2) {" +
                    "               if(!this.reverseOrder) {" +
                    "                   this.currentPassword = inputs[0];" +
                    "                   this.newPassword = inputs[1];" +
                    "               } else {" +
                    "                   this.currentPassword = inputs[1];" +
                    "                   this.newPassword = inputs[0];" +
                    "               }" +
                    "           }" +
                    "       }" +
                    "       if(btns.length == 1) {" +
                    "           this.changeBtn = btns[0];" +
                    "       } else if(btns.length > 0) {" +
                    "           for(var i = 0 ; i < btns.length; i++) {" +
                    "              var btnValue = btns[i].value + btns[i].innerHTML + btns[i].innerText + btns[i].textContent;" +
                    "              if(btnValue && (btnValue.toLowerCase().indexOf('change') != -1 || btnValue.toLowerCase().indexOf('save') != -1) || btnValue.toLowerCase().indexOf('next') != -1) {" +
                    "                   this.changeBtn = btns[i];" +
                    "                   break;" +
                    "              }" +
                    "           }" +
                    "       }" +
                    "   };" +
                    "   this.canListen = function() {" +
                    "       this.discoverDomElements();" +
                    "       return (this.changeBtn && this.currentPassword && this.newPassword) || (this.notAskingForOldPassword && this.changeBtn && this.newPassword);" +
                    "   };" +
                    "   this.startListening = function(password) {" +
                    "       var $that = this;" +
                    "       $that.oldPassword = password;" +
                    "       if(!$that.canListen()) return;" +
                    "       if($that.currentPassword && !$that.currentPassword.cpFilled) {" +
                    "           $that.currentPassword.cpFilled = true;" +
                    "           $that.setValue($that.currentPassword, $that.oldPassword);" +
                    "       }" +
                    "       $that.addListener($that.newPassword, $that.oldPassword);" +
                    "       if($that.changeBtn.cpBound) return;" +
                    "       $that.changeBtn.cpBound = true;" +
                    "       $that.changeBtn.addEventListener('click', function() {" +
                    "           setTimeout(function(){" +
                    "               if($that.newPasswordConfirm && $that.newPasswordConfirm.value == $that.newPassword.value)" +
                    "                   Barolo.showPasswordChangeDialog();" +
                    "               else if(!$that.newPasswordConfirm)" +
                    "                   Barolo.showPasswordChangeDialog();" +
                    "           }, 400);" +
                    "       });" +
                    "   };" +
                    "   this.setValue = function(elem, value) {" +
                    "       if(!elem) return;" +
                    "       if(window.ko) {" +
                    "           if(elem.tabIndex !== -1) {" +
                    "               ko.contextFor(elem).$data.currentPassword(value);" +
                    "           }" +
                    "       } else {" +
                    "           elem.focus();" +
                    "           elem.value = value;" +
                    "           elem.placeholder = '';" +
                    "           elem.blur();" +
                    "           doEvent(elem, 'input');" +
                    "       }" +
                    "   };" +
                    "   this.addListener = function(elem, oldPassword) {" +
                    "       if(elem && !elem.cpBound){" +
                    "           elem.cpBound = true;" +
                    "           elem.addEventListener('keyup', function(){processFormData(this, oldPassword);});" +
                    "           elem.addEventListener('blur', function(){processFormData(this, oldPassword);});" +
                    "           elem.addEventListener('paste', function(){doEvent(this, 'input');});" +
                    "       }" +
                    "   };" +
                    "};" +
                    "var processFormData = function(elem, oldPassword) {" +
                    "   var url = window.location.href;" +
                    "   Barolo.processChangePasswordData(elem.value, oldPassword, url);" +
                    "};" +
                    "var changePassword = new ChangePassword();" +
                    "changePassword.startListening('" + BrowserTabFragment.escapeJsString(password) + "');" +
                    "observeDOM(document, function() {" +
                    "   changePassword.startListening('" + BrowserTabFragment.escapeJsString(password) + "');" +
                    "});";
            // Posting runs the script on the WebView's thread after this handler returns. The
            // auto-capture script queued by injectAutoCaptureScript above was posted first, so it
            // is evaluated before this one.
            fragment.webView.post(new ChangePasswordScriptRunnable(fragment, script));
        }
        // Closing the dialog leaves the chosen credentials in the fragment, where the injected
        // script keeps reading them for this page.
        this.dialog.dismiss();
    }
}
