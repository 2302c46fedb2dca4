-- Sets KEYS[1] to KEYS[3] with an expiry of KEYS[2] seconds, only when KEYS[1] is absent.
-- Returns 1 when it set the key, 0 otherwise.
if redis.call('SET', KEYS[1], KEYS[3], 'EX', KEYS[2], 'NX') then
    return 1
end
return 0
