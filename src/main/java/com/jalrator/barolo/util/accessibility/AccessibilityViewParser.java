package com.jalrator.barolo.util.accessibility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the username, password and submit nodes of a login form in another app's window (or in a
 * browser's page) and types into them.
 */
public class AccessibilityViewParser {

    public enum LoginFieldType {Username, Password, Button}

    private static final String[] USERNAME_HINTS = {"user", "email", "e-mail", "login", "phone", "account"};
    private static final String[] BUTTON_HINTS = {"log in", "login", "sign in", "signin", "sign on", "next", "continue", "submit"};

    private final Context context;

    private AccessibilityViewParser(Context context) {
        this.context = context;
    }

    public static class Builder {
        public final AccessibilityViewParser parser;

        public Builder(Context context) {
            parser = new AccessibilityViewParser(context);
        }
    }

    public static AccessibilityNodeInfo getRootNode(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo current = node;
        while (current.getParent() != null) {
            current = current.getParent();
        }
        return current;
    }

    public static List<AccessibilityNodeInfo> findNodesByViewId(AccessibilityNodeInfo root, String viewId) {
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId(viewId);
        return nodes != null ? nodes : new ArrayList<AccessibilityNodeInfo>();
    }

    /** A field of a page shown in a browser: searched inside the page's WebView when there is one. */
    public final AccessibilityNodeInfo findWebField(AccessibilityNodeInfo root, LoginFieldType type) {
        AccessibilityNodeInfo page = findByClass(root, "android.webkit.WebView");
        return findField(page != null ? page : root, type);
    }

    public final AccessibilityNodeInfo findAppField(AccessibilityNodeInfo root, LoginFieldType type) {
        return findField(root, type);
    }

    public static int countInputFields(AccessibilityNodeInfo root) {
        return inputs(root).size();
    }

    /** The second step of a web login: a password field with at most one other input. */
    public static boolean isWebPasswordForm(AccessibilityNodeInfo root) {
        return passwordFields(inputs(root)) == 1 && countInputFields(root) <= 2;
    }

    /** One password field after a username field, and no more than three inputs. */
    public static boolean isAppLoginForm(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> inputs = inputs(root);
        return passwordFields(inputs) == 1 && inputs.size() >= 2 && inputs.size() <= 3;
    }

    public static boolean isAppPasswordForm(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> inputs = inputs(root);
        return passwordFields(inputs) == 1 && inputs.size() <= 2;
    }

    /** Sets the text of an input; where the app refuses that, pastes it from the clipboard. */
    public final void setNodeText(AccessibilityNodeInfo node, String text) {
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
            node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
        }
    }

    private static AccessibilityNodeInfo findField(AccessibilityNodeInfo root, LoginFieldType type) {
        if (type == LoginFieldType.Button) {
            for (AccessibilityNodeInfo node : nodes(root)) {
                if (node.isClickable() && !node.isEditable() && matches(describe(node), BUTTON_HINTS)) return node;
            }
            return null;
        }
        List<AccessibilityNodeInfo> inputs = inputs(root);
        AccessibilityNodeInfo previous = null;
        for (AccessibilityNodeInfo input : inputs) {
            if (input.isPassword()) {
                if (type == LoginFieldType.Password) return input;
                // The username is the input just above the password.
                if (previous != null) return previous;
            } else {
                if (type == LoginFieldType.Username && matches(describe(input), USERNAME_HINTS)) return input;
                previous = input;
            }
        }
        return null;
    }

    private static String describe(AccessibilityNodeInfo node) {
        StringBuilder text = new StringBuilder();
        for (CharSequence part : new CharSequence[]{node.getText(), node.getContentDescription(), node.getViewIdResourceName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? node.getHintText() : null}) {
            if (part != null) text.append(part).append(' ');
        }
        return text.toString().toLowerCase();
    }

    private static boolean matches(String text, String[] hints) {
        for (String hint : hints) {
            if (text.contains(hint)) return true;
        }
        return false;
    }

    private static int passwordFields(List<AccessibilityNodeInfo> inputs) {
        int count = 0;
        for (AccessibilityNodeInfo input : inputs) {
            if (input.isPassword()) count++;
        }
        return count;
    }

    private static List<AccessibilityNodeInfo> inputs(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> inputs = new ArrayList<>();
        for (AccessibilityNodeInfo node : nodes(root)) {
            if (node.isEditable() || (node.getClassName() != null && node.getClassName().toString().endsWith("EditText"))) {
                if (node.isVisibleToUser()) inputs.add(node);
            }
        }
        return inputs;
    }

    private static AccessibilityNodeInfo findByClass(AccessibilityNodeInfo root, String className) {
        for (AccessibilityNodeInfo node : nodes(root)) {
            if (node.getClassName() != null && className.contentEquals(node.getClassName())) return node;
        }
        return null;
    }

    /** The node and all its descendants, depth first in screen order. */
    private static List<AccessibilityNodeInfo> nodes(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> all = new ArrayList<>();
        if (root == null) return all;
        all.add(root);
        for (int i = 0; i < root.getChildCount(); i++) {
            AccessibilityNodeInfo child = root.getChild(i);
            if (child != null) all.addAll(nodes(child));
        }
        return all;
    }
}
