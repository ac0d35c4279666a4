package mdos;

/**
 * Stand-in for the outside marker interface that JSDelegate extends; nothing calls a member of
 * it, so it has none.
 */
public interface ProxyInterface
{
}
