/*
 * Guards a call site in two phases around one operation on data D, whose failure is described by
 * CE. beforeCall can veto the operation by throwing, while afterCall only pushes suspected events.
 * Both phases depend on whether an attack was detected at source, and subclasses supply the event
 * objects for each case. Severity is chosen from three things: whether the call failed, whether
 * sink inspection is on, and whether a source attack exists.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CallAttackProtector<D, CE, E extends WAFOrgEvent> extends AttackProtector<D, E> {

	private static final Logger LOGGER = Logger.getLogger(CallAttackProtector.class.getName());

	public CallAttackProtector(AttackTaintTracker attackTaintTracker, AttackProtection attackProtection)
			throws AttackProtectionException {
		super(attackTaintTracker, attackProtection);
	}

	/**
	 * Blocks only when block mode, sink inspection and an attack detected at source all hold;
	 * otherwise it returns without pushing any event.
	 */
	public final void beforeCall(D data) throws AttackProtectionException {
		// beforeCall is an attack blocker. So no need to send event if protection is not in block mode.
		if (!this.attackProtection.isBlockAttack() || !this.attackProtection.isSinkInspectEnabled() || !isAttackDetectedAtSource()) {
			return;
		}
		AttackFinderStrategy attackFinder = getAttackFinder(data);
		// The loop throws on its first attack, so at most one blocked event is pushed per call and
		// any remaining attacks are not visited.
		while (attackFinder.hasNext()) {
			AbstractAttack attack = attackFinder.next();
			E event = newAttackEventOnBeforeExecution(attack, data);
			event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
			pushBlockedEvent(event, attack);
			AttackProtectionErrorCode blockErrorCode = getAttackBlockErrorCode();			
			LOGGER.log(Level.SEVERE, "{0} Attack Blocked. Attack: {1}", new Object[] { getAttackType().name(), attack.toString() });
			throw new AttackProtectionException(blockErrorCode);
		}
	}

	/**
	 * Traced severities: a failed call with a source attack gives HIGH for each sink-found attack,
	 * or MEDIUM for each carried attack when sink inspection is off. A failed call with no source
	 * attack gives one LOW event with a null attack. A successful call with a source attack gives
	 * CRITICAL for each sink-found attack, or LOW for each carried attack. A successful call with
	 * no source attack pushes nothing.
	 */
	public final void afterCall(D resource, CE error) {
		if (isSuspiciousError(error)) {
			if (isAttackDetectedAtSource()) { 
				if (this.attackProtection.isSinkInspectEnabled()) {
					AttackFinderStrategy attackFinder = getAttackFinder(resource);
					while (attackFinder.hasNext()) {
						AbstractAttack attack = attackFinder.next();
						E event = newAttackEventOnAfterExecution(attack, resource, error);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
						pushSuspectedEvent(event, attack);
					}
				}
				else {
					Collection<AbstractAttack> carriedAttacks = getDetectedAttacksAtSource();
					for(AbstractAttack attack : carriedAttacks) {
						E event = newAttackAttemptEventOnAfterExecution(attack, resource, error);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.MEDIUM);
						pushSuspectedEvent(event, attack);				
					}	
				}								
			}
			else {
				// There is no known attack to attach, so the event is built with null and pushed
				// without one.
				E event = newAttackAttemptEventOnAfterExecution(null, resource, error);
				event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.LOW);
				pushSuspectedEvent(event);
			}
		}
		else {
			if (isAttackDetectedAtSource()) {
				if (this.attackProtection.isSinkInspectEnabled()) {
					AttackFinderStrategy attackFinder = getAttackFinder(resource);
					while (attackFinder.hasNext()) {
						AbstractAttack attack = attackFinder.next();
						E event = newAttackEventOnAfterExecution(attack, resource);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.CRITICAL);
						pushSuspectedEvent(event, attack);
					}
				}
				else {
					Collection<AbstractAttack> carriedAttacks = getDetectedAttacksAtSource();
					for(AbstractAttack attack : carriedAttacks) {
						E event = newAttackAttemptEventOnAfterExecution(attack, resource);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.LOW);
						pushSuspectedEvent(event, attack);				
					}					
				}							
			}
		}
	}
	
	/**
	 * By default any non-null error counts as suspicious; subclasses may override this to change
	 * which errors lead to events.
	 */
	protected boolean isSuspiciousError(CE error) {
		return error != null;
	}

	protected abstract E newAttackEventOnBeforeExecution(AbstractAttack attack, D data);

	protected abstract E newAttackAttemptEventOnAfterExecution(AbstractAttack attack, D data);

	protected abstract E newAttackAttemptEventOnAfterExecution(AbstractAttack attack, D data, CE error);

	protected abstract E newAttackEventOnAfterExecution(AbstractAttack attack, D data);
	
	protected abstract E newAttackEventOnAfterExecution(AbstractAttack attack, D data, CE error);

}
