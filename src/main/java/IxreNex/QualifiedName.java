/*
 * Holds an object's name, prefix, parent path and full name. setPrefix and setName rebuild
 * fullName as "prefix:name", or as the bare name when the prefix is empty. matches compares
 * case-insensitively against the full name, the bare name or the joined path.
 */
package IxreNex;

class QualifiedName
{
	public String name;
	public String prefix;
	public String parentPath;
	public String fullName;

	public QualifiedName()
	{
		name = "";
		prefix = "";
		parentPath = "";
		fullName = "";
	}

	public QualifiedName(String objName)
	{
		name = objName;
		prefix = "";
		parentPath = "";
		fullName = objName;
	}

	/**
	 * fullName is stored as given here, not rebuilt from prefix and name.
	 */
	public QualifiedName(String prefix, String name, String parentPath, String fullName)
	{
		this.name = name;
		this.prefix = prefix;
		this.parentPath = parentPath;
		this.fullName = fullName;
	}

	public QualifiedName(QualifiedName qname)
	{
		name = qname.name;
		prefix = qname.prefix;
		parentPath = qname.parentPath;
		fullName = qname.fullName;
	}

	/**
	 * Adds a "/" only when the parent path is non-empty and lacks one: "a/b" with "c" gives
	 * "a/b/c", "a/b/" gives "a/b/c", and "" gives "c".
	 */
	public String getPath()
	{
		String relPart = name;
		if(parentPath.length() > 0 && !parentPath.endsWith("/"))
			relPart = "/" + relPart;
		return parentPath + relPart;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
		if(this.prefix.length() > 0)
			fullName = this.prefix + ":" + name;
		else
			fullName = name;
	}

	public void setName(String name)
	{
		this.name = name;
		// Re-applies the current prefix so that fullName follows the new name.
		setPrefix(prefix);
	}

	public boolean matches(String objName)
	{
		return fullName.equalsIgnoreCase(objName) || name.equalsIgnoreCase(objName) || objName.equalsIgnoreCase(getPath());
	}
}
