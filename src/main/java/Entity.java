/**
 * Empty abstract base with only a no-argument constructor and no state.
 */
public abstract class Entity
{

	public Entity()
	{
	}

}
