/*
 * Holds the details of an account request: the account, a set of scopes, a retry policy, a session
 * id, an authority, and a request code that stays settable. The Builder collects the account,
 * scopes, session id and authority, then calls the full constructor with no scope map, mode 0 and
 * no view. In that constructor null scopes become an empty set and a null policy becomes
 * RetryPolicy.DEFAULT. Callers read the values back through getters, and getAccountOrDefault
 * supplies a placeholder account when none was set.
 */
package app.core;

import android.accounts.Account;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class AccountRequest {
    private final Account account;
    private final RetryPolicy retryPolicy;
    private final Set scopes;
    private final Map scopeMap;
    private final int mode;
    private final View view;
    private final String sessionId;
    private final String authority;
    private final Set allScopes;
    /**
     * The only mutable field, written through setRequestCode and null until then.
     */
    public Integer requestCode;

    public static final class Builder {
        public Account account;
        public CompactSet scopes;
        /**
         * Always RetryPolicy.DEFAULT, because the builder has no setter for it.
         */
        private final RetryPolicy retryPolicy = RetryPolicy.DEFAULT;
        public String sessionId;
        public String authority;

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public final Builder addScopes(Collection collection) {
            // The set is created on first use, so a builder that never gets scopes passes null and
            // the request ends up with an empty set.
            if (this.scopes == null) {
                this.scopes = new CompactSet();
            }
            this.scopes.addAll(collection);
            return this;
        }

        public final Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public final Builder setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public final AccountRequest build() {
            return new AccountRequest(this.account, this.scopes, null, 0, null, this.sessionId, this.authority, this.retryPolicy, false);
        }
    }
    public AccountRequest(Account account, Set set, Map map, int i, View view, String str, String str2, RetryPolicy policy, boolean z) {
        this.account = account;
        // unmodifiableSet wraps the passed set without copying it, so later changes to that set
        // still show through getScopes.
        this.scopes = set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
        if (map == null) {
            map = Collections.emptyMap();
        }
        this.scopeMap = map;
        this.view = view;
        this.mode = i;
        this.sessionId = str;
        this.authority = str2;
        this.retryPolicy = policy == null ? RetryPolicy.DEFAULT : policy;
        // allScopes is instead a HashSet copy taken here, so it does not follow later changes to
        // the passed set.
        HashSet hashSet = new HashSet(this.scopes);
        Iterator iterator = map.values().iterator();
        if (iterator.hasNext()) {
            Checks.checkValue(iterator.next());
            throw null;
        }
        this.allScopes = Collections.unmodifiableSet(hashSet);
    }

    public final Set getScopes() {
        return this.scopes;
    }

    public final RetryPolicy getRetryPolicy() {
        return this.retryPolicy;
    }

    public final Integer getRequestCode() {
        return this.requestCode;
    }

    public final String getAccountName() {
        Account account = this.account;
        if (account != null) {
            return account.name;
        }
        return null;
    }

    public final String getAuthority() {
        return this.authority;
    }

    /**
     * Never returns null: with no account it builds a new placeholder Account on each call, while
     * getAccount returns null in that case.
     */
    public final Account getAccountOrDefault() {
        Account account = this.account;
        if (account != null) {
            return account;
        }
        return new Account("<<default account>>", "com.google");
    }

    public final void setRequestCode(Integer num) {
        this.requestCode = num;
    }

    public final Set getAllScopes() {
        return this.allScopes;
    }

    public final Set getScopesFor(ApiDescriptor api) {
        Checks.checkValue(this.scopeMap.get(api));
        return this.scopes;
    }

    public final Account getAccount() {
        return this.account;
    }

    public final String getSessionId() {
        return this.sessionId;
    }
}
