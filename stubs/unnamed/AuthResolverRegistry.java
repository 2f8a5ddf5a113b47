// Stand-in for the Firebase Auth plugin's registries of resolvers and stored assertions by id.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class AuthResolverRegistry {
    private AuthResolverRegistry() {}

    public static final Map<String, ResolverEntry> resolvers = new HashMap<>();
    public static final Map<String, FactorAssertion> assertions = new HashMap<>();
}
