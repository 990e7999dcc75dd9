package IxreNex;

/***
 * A visitor that delegates the execution of a query.
 */
final class DelegatingVisitor extends BaseVisitor
{
	/**
	 * Runs the query through the delegate rather than through this visitor.
	 */
	private QueryDelegate delegate;
	
	public DelegatingVisitor(BaseVisitor visitor, QueryDelegate delegate) 
	{
		super(visitor);
		this.delegate = delegate;
	}

	@Override
	protected void visit(Session query) throws Exception {
		DelegateQueryRunner runner  = new DelegateQueryRunner(this.delegate);
		// A fresh runner is made for every query node.
		runner.run(new Query(query));
	}
	
}
